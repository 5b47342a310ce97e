// Written by hand in the form Android's view binding generates for res/layout/layout_live_quality_controls.xml.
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
 * Binds layout_live_quality_controls: its LinearLayout root and one ImageView, qualityButton.
 */
public final class LayoutLiveQualityControlsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView qualityButton;

  private LayoutLiveQualityControlsBinding(@NonNull LinearLayout rootView, @NonNull ImageView qualityButton) {
    this.rootView = rootView;
    this.qualityButton = qualityButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveQualityControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the caller places getRoot() in a container
    // and the root gets no LayoutParams from its layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveQualityControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_quality_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveQualityControlsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // findViewById checks rootView itself and then its descendants, so qualityButton may sit
    // anywhere in the tree; with one lookup it is the only id the exception can report.
    missingId: {
      id = R.id.qualityButton;
      ImageView qualityButton = rootView.findViewById(id);
      if (qualityButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the root element is not a LinearLayout.
      return new LayoutLiveQualityControlsBinding((LinearLayout) rootView, qualityButton);
    }
    // getResourceName maps the int id to its package:id/qualityButton form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
