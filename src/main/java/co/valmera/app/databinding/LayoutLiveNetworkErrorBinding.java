// Written by hand in the form Android's view binding generates for res/layout/layout_live_network_error.xml.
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
 * Binds layout_live_network_error: the LinearLayout root, the ImageView ivNetworkState and the
 * TextView tvNetworkMessage, so callers can set both without another search.
 */
public final class LayoutLiveNetworkErrorBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivNetworkState;

  @NonNull
  public final TextView tvNetworkMessage;

  private LayoutLiveNetworkErrorBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivNetworkState, @NonNull TextView tvNetworkMessage) {
    this.rootView = rootView;
    this.ivNetworkState = ivNetworkState;
    this.tvNetworkMessage = tvNetworkMessage;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveNetworkErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveNetworkErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the new root rather than the parent, keeping bind's
    // cast and lookups on the layout's own tree.
    View root = inflater.inflate(R.layout.layout_live_network_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveNetworkErrorBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // ivNetworkState is checked first, so a layout missing both views reports ivNetworkState and
    // never reaches the tvNetworkMessage lookup.
    missingId: {
      id = R.id.ivNetworkState;
      ImageView ivNetworkState = rootView.findViewById(id);
      if (ivNetworkState == null) {
        break missingId;
      }

      id = R.id.tvNetworkMessage;
      TextView tvNetworkMessage = rootView.findViewById(id);
      if (tvNetworkMessage == null) {
        break missingId;
      }

      // Both views are non-null here; the cast throws ClassCastException if the root is not a
      // LinearLayout.
      return new LayoutLiveNetworkErrorBinding((LinearLayout) rootView, ivNetworkState, tvNetworkMessage);
    }
    // getResourceName gives the id's package:id/name form, so the message names the view instead
    // of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
