// Stand-in for the droidninja FilePicker SDK's picking screen, which is not served.
package droidninja.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import java.util.ArrayList;

/**
 * The picker's screen without its own gallery: the system picker (ACTION_GET_CONTENT) chooses, and
 * the screen hands back the files already selected and then the chosen ones, as the library does,
 * as "SELECTED_PHOTOS" (images) or "SELECTED_DOCS" (documents), never more than the builder's
 * maximum in all.
 */
public class FilePickerActivity extends Activity {
    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String EXTRA_SELECTED = "SELECTED_FILES";
    static final String EXTRA_TYPE = "PICK_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(getIntent().getStringExtra(EXTRA_TYPE));
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1) - selected().size() > 1);
        startActivityForResult(picker, 1);
    }

    private ArrayList<Uri> selected() {
        ArrayList<Uri> files = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        return files != null ? files : new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> picked = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) picked.add(data.getData());
            ArrayList<Uri> files = selected();
            int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
            for (Uri uri : picked) if (uri != null && files.size() < max && !files.contains(uri)) files.add(uri);
            String key = "image/*".equals(getIntent().getStringExtra(EXTRA_TYPE)) ? "SELECTED_PHOTOS" : "SELECTED_DOCS";
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(key, files));
        }
        finish();
    }
}
