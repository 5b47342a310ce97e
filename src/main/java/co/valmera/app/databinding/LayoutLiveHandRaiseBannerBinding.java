// Written by hand in the form Android's view binding generates for res/layout/layout_live_hand_raise_banner.xml.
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
 * Binds layout_live_hand_raise_banner: its LinearLayout root, an ImageView in avatar and a
 * TextView in text, each looked up once in bind.
 */
public final class LayoutLiveHandRaiseBannerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView text;

  /**
   * Receives only views bind has already found, so neither field can hold null.
   */
  private LayoutLiveHandRaiseBannerBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatar, @NonNull TextView text) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.text = text;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveHandRaiseBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveHandRaiseBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_hand_raise_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveHandRaiseBannerBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // avatar is looked up before text, so if both are missing the exception names avatar; each
    // lookup takes the first view with that id found under rootView, at any depth.
    missingId: {
      id = R.id.avatar;
      ImageView avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // Reached only after both lookups succeed; a root that is not a LinearLayout still fails
      // here with ClassCastException.
      return new LayoutLiveHandRaiseBannerBinding((LinearLayout) rootView, avatar, text);
    }
    // The id left from the failed step becomes a name via getResourceName, such as one ending in
    // id/text when only text is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
