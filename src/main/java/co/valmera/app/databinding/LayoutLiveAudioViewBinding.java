// Written by hand in the form Android's view binding generates for res/layout/layout_live_audio_view.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Wraps a layout whose FrameLayout root has no child views referenced, so binding only checks and
 * casts the root.
 */
public final class LayoutLiveAudioViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private LayoutLiveAudioViewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveAudioViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveAudioViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false returns the inflated FrameLayout itself for bind; parent, if given, only shapes
    // its layout params.
    View root = inflater.inflate(R.layout.layout_live_audio_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveAudioViewBinding bind(@NonNull View rootView) {
    // A null root fails here with a message naming the parameter; a non-null root that is not a
    // FrameLayout throws ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutLiveAudioViewBinding((FrameLayout) rootView);
  }
}
