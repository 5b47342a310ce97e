// Written by hand in the form Android's view binding generates for res/layout/layout_live_volume_control.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Binding for layout_live_volume_control that names no child views and holds only the root
 * LinearLayout, so its use is to type and expose that root.
 */
public final class LayoutLiveVolumeControlBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutLiveVolumeControlBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveVolumeControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveVolumeControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_volume_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveVolumeControlBinding bind(@NonNull View rootView) {
    // The only check is for null. With no child lookups there is no missingId path, and the
    // message is just the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any non-null view gets as far as this cast, which throws ClassCastException unless the root
    // is a LinearLayout.
    return new LayoutLiveVolumeControlBinding((LinearLayout) rootView);
  }
}
