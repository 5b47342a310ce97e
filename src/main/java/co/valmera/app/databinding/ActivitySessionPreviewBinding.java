// Written by hand in the form Android's view binding generates for res/layout/activity_session_preview.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import co.valmera.app.R;

/**
 * Holds references to the views of activity_session_preview. The included layout is held as its
 * own binding object rather than as a plain View, so its child views are reached through that
 * nested binding.
 */
public final class ActivitySessionPreviewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnStart;

  /**
   * Typed as the included layout's binding, so bind must first find the include's root view and
   * then wrap it before this field can be set.
   */
  @NonNull
  public final LayoutTutorVideoDisabledBinding includeTutorVideoDisabledLayout;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCamera;

  @NonNull
  public final ImageView ivMic;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final Spinner spinnerCamera;

  @NonNull
  public final Spinner spinnerMic;

  @NonNull
  public final TextView tvTitle;

  private ActivitySessionPreviewBinding(@NonNull LinearLayout rootView, @NonNull Button btnStart,
      @NonNull LayoutTutorVideoDisabledBinding includeTutorVideoDisabledLayout,
      @NonNull ImageView ivBack, @NonNull ImageView ivCamera, @NonNull ImageView ivMic,
      @NonNull PreviewView previewView, @NonNull Spinner spinnerCamera,
      @NonNull Spinner spinnerMic, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.includeTutorVideoDisabledLayout = includeTutorVideoDisabledLayout;
    this.ivBack = ivBack;
    this.ivCamera = ivCamera;
    this.ivMic = ivMic;
    this.previewView = previewView;
    this.spinnerCamera = spinnerCamera;
    this.spinnerMic = spinnerMic;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySessionPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySessionPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Adding to it happens in the explicit
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_session_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySessionPreviewBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.btnStart;
      Button btnStart = rootView.findViewById(id);
      if (btnStart == null) {
        break missingId;
      }
      id = R.id.includeTutorVideoDisabledLayout;
      // The include is first found as a plain View by the id given on the include tag. Only when
      // it is present is it handed to LayoutTutorVideoDisabledBinding.bind.
      View includeTutorVideoDisabledLayout = rootView.findViewById(id);
      if (includeTutorVideoDisabledLayout == null) {
        break missingId;
      }
      // Lookups after this point run only once this nested bind returns. Any exception it throws
      // propagates from here before ivBack is checked, so the missing-view message below does not
      // cover views inside the include.
      LayoutTutorVideoDisabledBinding binding_includeTutorVideoDisabledLayout =
          LayoutTutorVideoDisabledBinding.bind(includeTutorVideoDisabledLayout);
      id = R.id.ivBack;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }
      id = R.id.ivCamera;
      ImageView ivCamera = rootView.findViewById(id);
      if (ivCamera == null) {
        break missingId;
      }
      id = R.id.ivMic;
      ImageView ivMic = rootView.findViewById(id);
      if (ivMic == null) {
        break missingId;
      }
      id = R.id.previewView;
      PreviewView previewView = rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }
      id = R.id.spinnerCamera;
      Spinner spinnerCamera = rootView.findViewById(id);
      if (spinnerCamera == null) {
        break missingId;
      }
      id = R.id.spinnerMic;
      Spinner spinnerMic = rootView.findViewById(id);
      if (spinnerMic == null) {
        break missingId;
      }
      id = R.id.tvTitle;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }
      // The root must be a LinearLayout. Any other type fails with ClassCastException only after
      // every lookup and the nested bind have succeeded.
      return new ActivitySessionPreviewBinding((LinearLayout) rootView, btnStart,
          binding_includeTutorVideoDisabledLayout, ivBack, ivCamera, ivMic, previewView,
          spinnerCamera, spinnerMic, tvTitle);
    }
    // id holds the first id not found. For example, with btnStart and the include present but
    // ivBack absent, id is R.id.ivBack and the message names it; ivCamera and the views after it
    // are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
