// Written by hand in the form Android's view binding generates for res/layout/layout_live_side_tabs.xml.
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
 * Holds typed references to the two text views of layout_live_side_tabs so callers need no
 * repeated findViewById calls. The constructor is private, so instances come only from the static
 * inflate and bind factories.
 */
public final class LayoutLiveSideTabsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLiveSessionChat;

  @NonNull
  public final TextView tvLiveSessionChatPolls;

  private LayoutLiveSideTabsBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLiveSessionChat, @NonNull TextView tvLiveSessionChatPolls) {
    this.rootView = rootView;
    this.tvLiveSessionChat = tvLiveSessionChat;
    this.tvLiveSessionChatPolls = tvLiveSessionChatPolls;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveSideTabsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveSideTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from the root's XML
    // attributes. Attaching always happens through the explicit addView below, which throws
    // NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.layout_live_side_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveSideTabsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.tvLiveSessionChat;
      TextView tvLiveSessionChat = rootView.findViewById(id);
      if (tvLiveSessionChat == null) {
        break missingId;
      }

      id = R.id.tvLiveSessionChatPolls;
      TextView tvLiveSessionChatPolls = rootView.findViewById(id);
      if (tvLiveSessionChatPolls == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout; any other root type fails
      // here with ClassCastException, even though both lookups succeeded.
      return new LayoutLiveSideTabsBinding((LinearLayout) rootView, tvLiveSessionChat, tvLiveSessionChatPolls);
    }
    // id still holds the lookup that failed. If the chat tab is found but the polls tab is not,
    // the message ends in the resource name of R.id.tvLiveSessionChatPolls.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
