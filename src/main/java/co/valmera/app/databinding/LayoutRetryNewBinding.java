// Written by hand in the form Android's view binding generates for res/layout/layout_retry_new.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Binds layout_retry_new: an icon, a title, a message, and retry and offline-download buttons. Its
 * ids are snake_case, such as R.id.tv_message, while the fields are camel case, so a renamed id
 * must be changed in the lookup, not in the field.
 */
public final class LayoutRetryNewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvMessage;

  /**
   * Both buttons are plain Button instances. The binding sets no listeners, so click handling
   * belongs to whoever holds the binding.
   */
  @NonNull
  public final Button btnRetry;

  @NonNull
  public final Button btnOfflineDownload;

  private LayoutRetryNewBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIcon, @NonNull TextView tvTitle, @NonNull TextView tvMessage, @NonNull Button btnRetry, @NonNull Button btnOfflineDownload) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tvTitle = tvTitle;
    this.tvMessage = tvMessage;
    this.btnRetry = btnRetry;
    this.btnOfflineDownload = btnOfflineDownload;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRetryNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRetryNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToParent false gives the root layout params of the
    // parent's type. Passing true then adds it through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_retry_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRetryNewBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      // Order matters only for the error. With iv_icon present and tv_title missing, id is
      // R.id.tv_title when the block breaks, and no later lookup runs.
      id = R.id.iv_icon;
      ImageView ivIcon = rootView.findViewById(id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = rootView.findViewById(id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      Button btnRetry = rootView.findViewById(id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btn_offline_download;
      Button btnOfflineDownload = rootView.findViewById(id);
      if (btnOfflineDownload == null) {
        break missingId;
      }

      // LiveSessionBinding reaches this constructor through bind on its throwableLayout view, so
      // all five views are also required inside that part of the live session layout.
      return new LayoutRetryNewBinding((LinearLayout) rootView, ivIcon, tvTitle, tvMessage, btnRetry, btnOfflineDownload);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
