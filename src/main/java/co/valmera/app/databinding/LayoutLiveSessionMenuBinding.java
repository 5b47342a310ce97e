// Written by hand in the form Android's view binding generates for res/layout/layout_live_session_menu.xml.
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
 * Binds layout_live_session_menu: the LinearLayout root and four ImageViews,
 * ivLiveSessionRotateScreen, icLiveSessionMenuHandRaiseControl, ivLiveSessionMenuAspectRatio and
 * ivLiveSessionSound.
 */
public final class LayoutLiveSessionMenuBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivLiveSessionRotateScreen;

  @NonNull
  public final ImageView icLiveSessionMenuHandRaiseControl;

  @NonNull
  public final ImageView ivLiveSessionMenuAspectRatio;

  @NonNull
  public final ImageView ivLiveSessionSound;

  /**
   * All four parameters are ImageViews, so only their position tells them apart; bind must pass
   * them in this same order or fields end up holding the wrong views with no compile error.
   */
  private LayoutLiveSessionMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivLiveSessionRotateScreen, @NonNull ImageView icLiveSessionMenuHandRaiseControl, @NonNull ImageView ivLiveSessionMenuAspectRatio, @NonNull ImageView ivLiveSessionSound) {
    this.rootView = rootView;
    this.ivLiveSessionRotateScreen = ivLiveSessionRotateScreen;
    this.icLiveSessionMenuHandRaiseControl = icLiveSessionMenuHandRaiseControl;
    this.ivLiveSessionMenuAspectRatio = ivLiveSessionMenuAspectRatio;
    this.ivLiveSessionSound = ivLiveSessionSound;
  }

  /**
   * Returns the LinearLayout under which all four views were found, which the caller adds to a
   * container unless attachToParent was true.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveSessionMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveSessionMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attachToRoot false still gives the root LayoutParams from the
    // parent, yet returns the root itself for bind.
    View root = inflater.inflate(R.layout.layout_live_session_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveSessionMenuBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // Four lookups run in the order of the fields; if ivLiveSessionMenuAspectRatio and
    // ivLiveSessionSound are both missing, id holds R.id.ivLiveSessionMenuAspectRatio at the break
    // and that alone is reported.
    missingId: {
      id = R.id.ivLiveSessionRotateScreen;
      ImageView ivLiveSessionRotateScreen = rootView.findViewById(id);
      if (ivLiveSessionRotateScreen == null) {
        break missingId;
      }

      id = R.id.icLiveSessionMenuHandRaiseControl;
      ImageView icLiveSessionMenuHandRaiseControl = rootView.findViewById(id);
      if (icLiveSessionMenuHandRaiseControl == null) {
        break missingId;
      }

      id = R.id.ivLiveSessionMenuAspectRatio;
      ImageView ivLiveSessionMenuAspectRatio = rootView.findViewById(id);
      if (ivLiveSessionMenuAspectRatio == null) {
        break missingId;
      }

      id = R.id.ivLiveSessionSound;
      ImageView ivLiveSessionSound = rootView.findViewById(id);
      if (ivLiveSessionSound == null) {
        break missingId;
      }

      // Arguments follow the constructor's order; the cast throws ClassCastException if the root
      // element is not a LinearLayout.
      return new LayoutLiveSessionMenuBinding((LinearLayout) rootView, ivLiveSessionRotateScreen, icLiveSessionMenuHandRaiseControl, ivLiveSessionMenuAspectRatio, ivLiveSessionSound);
    }
    // getResourceName turns the failing int id into its package:id/name form, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
