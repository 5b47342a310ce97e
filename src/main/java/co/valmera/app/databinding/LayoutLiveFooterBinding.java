// Written by hand in the form Android's view binding generates for res/layout/layout_live_footer.xml.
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
 * Wraps the LinearLayout root of layout_live_footer and nothing else; its only use is getRoot,
 * after inflate or bind.
 */
public final class LayoutLiveFooterBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutLiveFooterBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams here; the view joins it through addView
    // below, so the returned root is what bind receives.
    View root = inflater.inflate(R.layout.layout_live_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveFooterBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so this explicit check is what stops a binding with a null
    // root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutLiveFooterBinding((LinearLayout) rootView);
  }
}
