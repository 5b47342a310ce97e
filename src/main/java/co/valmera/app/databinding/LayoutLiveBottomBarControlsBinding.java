// Written by hand in the form Android's view binding generates for res/layout/layout_live_bottom_bar_controls.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds two ImageViews from layout_live_bottom_bar_controls, found by the ids ivNewVideoStatus and
 * ivNewAudioStatus. Both are non-null in any instance, since only bind constructs one and it
 * throws first if either is absent.
 */
public final class LayoutLiveBottomBarControlsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivNewVideoStatus;

  @NonNull
  public final ImageView ivNewAudioStatus;

  private LayoutLiveBottomBarControlsBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivNewVideoStatus, @NonNull ImageView ivNewAudioStatus) {
    this.rootView = rootView;
    this.ivNewVideoStatus = ivNewVideoStatus;
    this.ivNewAudioStatus = ivNewAudioStatus;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveBottomBarControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout_ attributes give no layout params, and the view is left
    // unattached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveBottomBarControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflated root, not parent, is passed to bind; the
    // addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_live_bottom_bar_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveBottomBarControlsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // The video status view is checked before the audio one, so when both are absent the
      // exception names ivNewVideoStatus.
      id = R.id.ivNewVideoStatus;
      ImageView ivNewVideoStatus = rootView.findViewById(id);
      if (ivNewVideoStatus == null) {
        break missingId;
      }

      id = R.id.ivNewAudioStatus;
      ImageView ivNewAudioStatus = rootView.findViewById(id);
      if (ivNewAudioStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new LayoutLiveBottomBarControlsBinding((LinearLayout) rootView, ivNewVideoStatus, ivNewAudioStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
