// Written by hand in the form Android's view binding generates for res/layout/layout_tutor_video_disabled.xml.
package co.valmera.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import co.valmera.app.R;
import com.github.siyamed.shapeimageview.CircularImageView;

/**
 * Binding for layout_tutor_video_disabled with a circular profile picture and a status text. It
 * has no inflate methods, so it can only wrap a view inflated elsewhere, as LiveSessionBinding
 * does with its videoOffLayout view.
 */
public final class LayoutTutorVideoDisabledBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * CircularImageView comes from the shapeimageview library; the view under R.id.ivProfilePic must
   * be of that class or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CircularImageView ivProfilePic;

  @NonNull
  public final TextView tvStatus;

  private LayoutTutorVideoDisabledBinding(@NonNull LinearLayout rootView,
      @NonNull CircularImageView ivProfilePic, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.ivProfilePic = ivProfilePic;
    this.tvStatus = tvStatus;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTutorVideoDisabledBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ivProfilePic;
      CircularImageView ivProfilePic = rootView.findViewById(id);
      if (ivProfilePic == null) {
        break missingId;
      }
      id = R.id.tvStatus;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }
      return new LayoutTutorVideoDisabledBinding((LinearLayout) rootView, ivProfilePic, tvStatus);
    }
    // When ivProfilePic is found but tvStatus is not, id still holds R.id.tvStatus, so the message
    // names tvStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
