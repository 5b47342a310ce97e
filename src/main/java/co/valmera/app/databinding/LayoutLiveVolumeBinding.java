// Written by hand in the form Android's view binding generates for res/layout/layout_live_volume.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Binding for layout_live_volume, whose only named child is volumeSeekBar. LiveSessionBinding
 * binds it from the view it finds under R.id.volumeLayout.
 */
public final class LayoutLiveVolumeBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The view under R.id.volumeSeekBar must be an AppCompatSeekBar or a subclass; a plain SeekBar
   * fails the assignment in bind with ClassCastException.
   */
  @NonNull
  public final AppCompatSeekBar volumeSeekBar;

  private LayoutLiveVolumeBinding(@NonNull LinearLayout rootView, @NonNull AppCompatSeekBar volumeSeekBar) {
    this.rootView = rootView;
    this.volumeSeekBar = volumeSeekBar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveVolumeBinding inflate(@NonNull LayoutInflater inflater) {
    // Overload for callers with no container, equal to inflate(inflater, null, false); it returns
    // a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveVolumeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_volume, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveVolumeBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.volumeSeekBar;
      AppCompatSeekBar volumeSeekBar = rootView.findViewById(id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      // With only one lookup, the break path is taken only for R.id.volumeSeekBar, so the message
      // below names that id whenever it is thrown.
      return new LayoutLiveVolumeBinding((LinearLayout) rootView, volumeSeekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
