// Written by hand in the form Android's view binding generates for res/layout/permission_dialog.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import co.valmera.app.ui.custom.CustomScrollView;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds typed references to the views of the permission dialog layout, so callers reach the title,
 * scrolling message, accept checkbox and done button through fields instead of repeated id
 * lookups.
 */
public final class PermissionDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final CustomScrollView scrollViewMsg;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final CheckBox cbAccept;

  @NonNull
  public final TextView tvDone;

  /**
   * Private so that every instance comes from bind, which has already checked that each view
   * exists.
   */
  private PermissionDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvTitle, @NonNull CustomScrollView scrollViewMsg, @NonNull TextView tvMessage, @NonNull CheckBox cbAccept, @NonNull TextView tvDone) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.scrollViewMsg = scrollViewMsg;
    this.tvMessage = tvMessage;
    this.cbAccept = cbAccept;
    this.tvDone = tvDone;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the inflated root stays detached and the caller decides
    // where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching is requested, so the parent only
    // supplies layout parameters; the root is added by hand below, after which bind still receives
    // the root of this layout rather than the parent.
    View root = inflater.inflate(R.layout.permission_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionDialogBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.scroll_view_msg;
      CustomScrollView scrollViewMsg = rootView.findViewById(id);
      if (scrollViewMsg == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = rootView.findViewById(id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.cb_accept;
      CheckBox cbAccept = rootView.findViewById(id);
      if (cbAccept == null) {
        break missingId;
      }

      id = R.id.tv_done;
      TextView tvDone = rootView.findViewById(id);
      if (tvDone == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new PermissionDialogBinding((LinearLayout) rootView, tvTitle, scrollViewMsg, tvMessage, cbAccept, tvDone);
    }
    // Turns the numeric id into its full resource name, such as "co.valmera.app:id/tv_done" when
    // tv_done is missing, so the exception names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
