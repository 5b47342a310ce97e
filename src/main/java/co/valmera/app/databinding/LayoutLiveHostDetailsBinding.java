// Written by hand in the form Android's view binding generates for res/layout/layout_live_host_details.xml.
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
 * Binds layout_live_host_details: the LinearLayout root, the ImageView ivHostImage and the
 * TextViews tvHostName and tvClose, found once and then read from fields.
 */
public final class LayoutLiveHostDetailsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivHostImage;

  @NonNull
  public final TextView tvHostName;

  @NonNull
  public final TextView tvClose;

  private LayoutLiveHostDetailsBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivHostImage, @NonNull TextView tvHostName, @NonNull TextView tvClose) {
    this.rootView = rootView;
    this.ivHostImage = ivHostImage;
    this.tvHostName = tvHostName;
    this.tvClose = tvClose;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveHostDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveHostDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets it build LayoutParams for the root; since attachToRoot is false the call
    // returns the root, and adding it waits for the check below.
    View root = inflater.inflate(R.layout.layout_live_host_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveHostDetailsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // Three lookups in order ivHostImage, tvHostName, tvClose; id is reassigned before each, so at
    // a break it holds exactly the id that failed, e.g. R.id.tvClose when the first two were
    // found.
    missingId: {
      id = R.id.ivHostImage;
      ImageView ivHostImage = rootView.findViewById(id);
      if (ivHostImage == null) {
        break missingId;
      }

      id = R.id.tvHostName;
      TextView tvHostName = rootView.findViewById(id);
      if (tvHostName == null) {
        break missingId;
      }

      id = R.id.tvClose;
      TextView tvClose = rootView.findViewById(id);
      if (tvClose == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException for any other root type, even after all
      // three views were found.
      return new LayoutLiveHostDetailsBinding((LinearLayout) rootView, ivHostImage, tvHostName, tvClose);
    }
    // Builds the message from the failing id's resource name, so a missing tvHostName reads as a
    // name ending in id/tvHostName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
