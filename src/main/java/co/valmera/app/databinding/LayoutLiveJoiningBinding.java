// Written by hand in the form Android's view binding generates for res/layout/layout_live_joining.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Binds layout_live_joining: its LinearLayout root and one TextView, tvPollSubject.
 */
public final class LayoutLiveJoiningBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvPollSubject;

  private LayoutLiveJoiningBinding(@NonNull LinearLayout rootView, @NonNull TextView tvPollSubject) {
    this.rootView = rootView;
    this.tvPollSubject = tvPollSubject;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveJoiningBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes produce no LayoutParams and the caller
    // attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveJoiningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_joining, parent, false);
    if (attachToParent) {
      // Only runs when attachToParent is true, which therefore needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveJoiningBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // With one lookup the block can only exit early for tvPollSubject, so that is the only id the
    // exception can name.
    missingId: {
      id = R.id.tvPollSubject;
      TextView tvPollSubject = rootView.findViewById(id);
      if (tvPollSubject == null) {
        break missingId;
      }

      // The view was found; the cast still throws ClassCastException if the root is not a
      // LinearLayout.
      return new LayoutLiveJoiningBinding((LinearLayout) rootView, tvPollSubject);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
