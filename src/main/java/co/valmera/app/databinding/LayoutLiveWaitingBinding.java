// Written by hand in the form Android's view binding generates for res/layout/layout_live_waiting.xml.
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
 * Same root-only shape as the volume-control binding, for layout_live_waiting. No child ids are
 * looked up, so binding succeeds for any LinearLayout whatever it contains.
 */
public final class LayoutLiveWaitingBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutLiveWaitingBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that was given to bind; this binding keeps no other view.
    return rootView;
  }

  @NonNull
  public static LayoutLiveWaitingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveWaitingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated view goes straight to bind, so the only checks it meets are the null test and
    // the LinearLayout cast there.
    View root = inflater.inflate(R.layout.layout_live_waiting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveWaitingBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutLiveWaitingBinding((LinearLayout) rootView);
  }
}
