// Stand-in for the xprep doodling SDK, which is not served: only the members the app calls.
package com.xprep.library.doodling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.xprep.library.doodling.models.SelectedFile;
import java.util.ArrayList;

/**
 * The doodle editor without any editing: it returns the images it was given (extra
 * "FILE_PATHS_LIST") unchanged as the edited ones (extra "EDITED_IMAGE_PATHS"), with
 * "IS_MORE_IMAGES_REQUEST" false, and closes at once.
 */
public class DoodleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<SelectedFile> files = getIntent().getParcelableArrayListExtra("FILE_PATHS_LIST");
        Intent result = new Intent();
        result.putParcelableArrayListExtra("EDITED_IMAGE_PATHS", files != null ? files : new ArrayList<>());
        result.putExtra("IS_MORE_IMAGES_REQUEST", false);
        setResult(RESULT_OK, result);
        finish();
    }
}
