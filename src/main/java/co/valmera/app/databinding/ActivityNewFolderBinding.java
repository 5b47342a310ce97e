// Written by hand in the form Android's view binding generates for res/layout/activity_new_folder.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import co.valmera.app.R;

/**
 * Holds the root LinearLayout of activity_new_folder and its toolbar, folder-name field and tags
 * row. Instances come only from bind, after all four lookups have succeeded.
 */
public final class ActivityNewFolderBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final EditText etFolderName;

  @NonNull
  public final LinearLayout llTags;

  @NonNull
  public final TextView tvTags;

  private ActivityNewFolderBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull EditText etFolderName, @NonNull LinearLayout llTags, @NonNull TextView tvTags) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.etFolderName = etFolderName;
    this.llTags = llTags;
    this.tvTags = tvTags;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_new_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewFolderBinding bind(@NonNull View rootView) {
    // No labeled block is used here: each check throws at once, and each R.id constant appears
    // twice per check, so both occurrences must change together.
    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
    if (toolbar == null) {
      // getResourceName runs only on failure. For example, a missing tvTags gives a message ending
      // in :id/tvTags.
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.toolbar));
    }
    EditText etFolderName = rootView.findViewById(R.id.etFolderName);
    if (etFolderName == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.etFolderName));
    }
    LinearLayout llTags = rootView.findViewById(R.id.llTags);
    if (llTags == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.llTags));
    }
    TextView tvTags = rootView.findViewById(R.id.tvTags);
    if (tvTags == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tvTags));
    }
    // The root cast comes last, so a root that is not a LinearLayout fails with ClassCastException
    // only after all four views have been found.
    return new ActivityNewFolderBinding((LinearLayout) rootView, toolbar, etFolderName, llTags, tvTags);
  }
}
