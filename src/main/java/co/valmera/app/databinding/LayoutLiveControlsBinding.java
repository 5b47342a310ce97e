// Written by hand in the form Android's view binding generates for res/layout/layout_live_controls.xml.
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
 * Binds layout_live_controls: the LinearLayout root plus thirteen child views, seven ImageViews
 * and six TextViews, each exposed as a public final field that callers can use directly.
 */
public final class LayoutLiveControlsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvStatusLabel;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final ImageView ivMic;

  @NonNull
  public final TextView tvMic;

  @NonNull
  public final ImageView ivCamera;

  @NonNull
  public final TextView tvCamera;

  @NonNull
  public final ImageView ivScreenShare;

  @NonNull
  public final TextView tvScreenShare;

  @NonNull
  public final ImageView ivSwitchCamera;

  @NonNull
  public final ImageView ivSettings;

  @NonNull
  public final TextView tvSettings;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final ImageView ivResumeStream;

  /**
   * Only bind calls this, after every argument has passed its null check, so the fields are never
   * null; they are final and cannot be pointed at other views later.
   */
  private LayoutLiveControlsBinding(@NonNull LinearLayout rootView, @NonNull TextView tvStatusLabel, @NonNull TextView tvStatus, @NonNull ImageView ivMic, @NonNull TextView tvMic, @NonNull ImageView ivCamera, @NonNull TextView tvCamera, @NonNull ImageView ivScreenShare, @NonNull TextView tvScreenShare, @NonNull ImageView ivSwitchCamera, @NonNull ImageView ivSettings, @NonNull TextView tvSettings, @NonNull ImageView ivMore, @NonNull ImageView ivResumeStream) {
    this.rootView = rootView;
    this.tvStatusLabel = tvStatusLabel;
    this.tvStatus = tvStatus;
    this.ivMic = ivMic;
    this.tvMic = tvMic;
    this.ivCamera = ivCamera;
    this.tvCamera = tvCamera;
    this.ivScreenShare = ivScreenShare;
    this.tvScreenShare = tvScreenShare;
    this.ivSwitchCamera = ivSwitchCamera;
    this.ivSettings = ivSettings;
    this.tvSettings = tvSettings;
    this.ivMore = ivMore;
    this.ivResumeStream = ivResumeStream;
  }

  /**
   * Returns the inflated root, the view a caller hands to setContentView or adds to a container
   * when the binding was not attached on inflate.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater builds no LayoutParams from the root's layout_ attributes,
    // so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent here but adding the view separately keeps the return value the root
    // itself; inflating straight into the parent would return the parent instead.
    View root = inflater.inflate(R.layout.layout_live_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveControlsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    // Thirteen lookups run in the order of the fields; if, say, ivMic and ivMore are both missing,
    // id holds R.id.ivMic at the break and only that name is reported.
    missingId: {
      id = R.id.tvStatusLabel;
      TextView tvStatusLabel = rootView.findViewById(id);
      if (tvStatusLabel == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.ivMic;
      ImageView ivMic = rootView.findViewById(id);
      if (ivMic == null) {
        break missingId;
      }

      id = R.id.tvMic;
      TextView tvMic = rootView.findViewById(id);
      if (tvMic == null) {
        break missingId;
      }

      id = R.id.ivCamera;
      ImageView ivCamera = rootView.findViewById(id);
      if (ivCamera == null) {
        break missingId;
      }

      id = R.id.tvCamera;
      TextView tvCamera = rootView.findViewById(id);
      if (tvCamera == null) {
        break missingId;
      }

      id = R.id.ivScreenShare;
      ImageView ivScreenShare = rootView.findViewById(id);
      if (ivScreenShare == null) {
        break missingId;
      }

      id = R.id.tvScreenShare;
      TextView tvScreenShare = rootView.findViewById(id);
      if (tvScreenShare == null) {
        break missingId;
      }

      id = R.id.ivSwitchCamera;
      ImageView ivSwitchCamera = rootView.findViewById(id);
      if (ivSwitchCamera == null) {
        break missingId;
      }

      id = R.id.ivSettings;
      ImageView ivSettings = rootView.findViewById(id);
      if (ivSettings == null) {
        break missingId;
      }

      id = R.id.tvSettings;
      TextView tvSettings = rootView.findViewById(id);
      if (tvSettings == null) {
        break missingId;
      }

      id = R.id.ivMore;
      ImageView ivMore = rootView.findViewById(id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ivResumeStream;
      ImageView ivResumeStream = rootView.findViewById(id);
      if (ivResumeStream == null) {
        break missingId;
      }

      // Views are passed in the constructor's parameter order; swapping two of the same type, such
      // as tvMic and tvCamera, would still compile and bind each field to the wrong view.
      return new LayoutLiveControlsBinding((LinearLayout) rootView, tvStatusLabel, tvStatus, ivMic, tvMic, ivCamera, tvCamera, ivScreenShare, tvScreenShare, ivSwitchCamera, ivSettings, tvSettings, ivMore, ivResumeStream);
    }
    // getResourceName turns the int id into its package:id/name form, for example one ending in
    // id/tvStatus, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
