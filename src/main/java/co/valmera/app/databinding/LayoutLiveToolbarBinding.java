// Written by hand in the form Android's view binding generates for res/layout/layout_live_toolbar.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Wraps layout_live_toolbar, pairing the session title text with the full-screen image view. The
 * fields are final and fixed at bind time, so a toolbar that is inflated again needs a new
 * binding.
 */
public final class LayoutLiveToolbarBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSessionTitle;

  /**
   * The view found under R.id.ivFullScreen must be an ImageView or a subclass; otherwise the
   * assignment from findViewById's generic result throws ClassCastException.
   */
  @NonNull
  public final ImageView ivFullScreen;

  private LayoutLiveToolbarBinding(@NonNull LinearLayout rootView, @NonNull TextView tvSessionTitle, @NonNull ImageView ivFullScreen) {
    this.rootView = rootView;
    this.tvSessionTitle = tvSessionTitle;
    this.ivFullScreen = ivFullScreen;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater; it only decides whether addView runs, so the
    // view is added once, through that call alone.
    View root = inflater.inflate(R.layout.layout_live_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveToolbarBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.tvSessionTitle;
      TextView tvSessionTitle = rootView.findViewById(id);
      if (tvSessionTitle == null) {
        break missingId;
      }

      id = R.id.ivFullScreen;
      ImageView ivFullScreen = rootView.findViewById(id);
      if (ivFullScreen == null) {
        break missingId;
      }

      return new LayoutLiveToolbarBinding((LinearLayout) rootView, tvSessionTitle, ivFullScreen);
    }
    // Turning the numeric id into its resource name makes the failure readable: with the title
    // found but not the button, the message ends in the name of R.id.ivFullScreen.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
