// Written by hand in the form Android's view binding generates for res/layout/layout_live_bottom_controls.xml.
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
 * Holds the localVideoOn ImageView of layout_live_bottom_controls beside its LinearLayout root; an
 * instance exists only after bind has found that view.
 */
public final class LayoutLiveBottomControlsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView localVideoOn;

  private LayoutLiveBottomControlsBinding(@NonNull LinearLayout rootView, @NonNull ImageView localVideoOn) {
    this.rootView = rootView;
    this.localVideoOn = localVideoOn;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveBottomControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveBottomControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation gives bind the layout root itself, and parent, when given, only sets
    // its layout params. If attachToParent is true, addView needs parent to be non-null.
    View root = inflater.inflate(R.layout.layout_live_bottom_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveBottomControlsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // With a single lookup, the only id ever reported is localVideoOn.
      id = R.id.localVideoOn;
      ImageView localVideoOn = rootView.findViewById(id);
      if (localVideoOn == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new LayoutLiveBottomControlsBinding((LinearLayout) rootView, localVideoOn);
    }
    // getResourceName gives the package:id/name form of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
