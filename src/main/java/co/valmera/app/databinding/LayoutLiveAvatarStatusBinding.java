// Written by hand in the form Android's view binding generates for res/layout/layout_live_avatar_status.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds the single status TextView of layout_live_avatar_status, found once at bind time, and
 * exposes the root as a LinearLayout through getRoot.
 */
public final class LayoutLiveAvatarStatusBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView statusTextView;

  private LayoutLiveAvatarStatusBinding(@NonNull LinearLayout rootView, @NonNull TextView statusTextView) {
    this.rootView = rootView;
    this.statusTextView = statusTextView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes produce no layout params and nothing is
   * attached; the caller places getRoot() itself.
   */
  @NonNull
  public static LayoutLiveAvatarStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveAvatarStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps the returned view as the layout root, which bind needs. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.layout_live_avatar_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveAvatarStatusBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.statusTextView;
      TextView statusTextView = rootView.findViewById(id);
      if (statusTextView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new LayoutLiveAvatarStatusBinding((LinearLayout) rootView, statusTextView);
    }
    // There is only one lookup, so the id reported is always statusTextView's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
