// Written by hand in the form Android's view binding generates for res/layout/layout_live_participant_card.xml.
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
 * Binds layout_live_participant_card: the LinearLayout root, the ImageView avatar and three
 * TextViews, nameText, acceptButton and rejectButton, read from fields after one bind.
 */
public final class LayoutLiveParticipantCardBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView acceptButton;

  @NonNull
  public final TextView rejectButton;

  /**
   * Called only from bind once all four views were found, so every field is non-null; being final,
   * they cannot be pointed at other views later.
   */
  private LayoutLiveParticipantCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatar, @NonNull TextView nameText, @NonNull TextView acceptButton, @NonNull TextView rejectButton) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.nameText = nameText;
    this.acceptButton = acceptButton;
    this.rejectButton = rejectButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveParticipantCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveParticipantCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_participant_card, parent, false);
    // attachToParent true with a null parent fails here with NullPointerException, after the
    // layout was already inflated.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveParticipantCardBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // Lookups go avatar, nameText, acceptButton, rejectButton; if acceptButton and rejectButton
    // are both missing, id is R.id.acceptButton at the break and only that is named.
    missingId: {
      id = R.id.avatar;
      ImageView avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.acceptButton;
      TextView acceptButton = rootView.findViewById(id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.rejectButton;
      TextView rejectButton = rootView.findViewById(id);
      if (rejectButton == null) {
        break missingId;
      }

      // acceptButton and rejectButton share the TextView type, so their order here must match the
      // constructor's or the two fields would be swapped without a compile error.
      return new LayoutLiveParticipantCardBinding((LinearLayout) rootView, avatar, nameText, acceptButton, rejectButton);
    }
    // Turns the failing id into its resource name, for example one ending in id/nameText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
