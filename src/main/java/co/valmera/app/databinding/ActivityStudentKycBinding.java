// Written by hand in the form Android's view binding generates for res/layout/activity_student_kyc.xml.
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
import androidx.recyclerview.widget.RecyclerView;
import co.valmera.app.R;

/**
 * Holds references to the five views of activity_student_kyc. bind resolves them in a fixed order
 * and fails on the first one missing, so a binding never exists with an unset field.
 */
public final class ActivityStudentKycBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvInstruction;

  @NonNull
  public final RecyclerView rvQuestions;

  @NonNull
  public final Button btnSubmit;

  private ActivityStudentKycBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull TextView tvInstruction, @NonNull RecyclerView rvQuestions, @NonNull Button btnSubmit) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.tvTitle = tvTitle;
    this.tvInstruction = tvInstruction;
    this.rvQuestions = rvQuestions;
    this.btnSubmit = btnSubmit;
  }

  /**
   * Returns the LinearLayout that bind received, which is the top of the inflated tree.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStudentKycBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStudentKycBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root. Attaching is done by the explicit
    // addView, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_student_kyc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStudentKycBinding bind(@NonNull View rootView) {
    // Unlike the labeled-block form used elsewhere, each check throws at once. The resource id
    // appears twice per check, once for the lookup and once for the message, so renaming an id
    // means changing both.
    ImageView ivBack = rootView.findViewById(R.id.ivBack);
    if (ivBack == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.ivBack));
    }
    TextView tvTitle = rootView.findViewById(R.id.tvTitle);
    if (tvTitle == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tvTitle));
    }
    TextView tvInstruction = rootView.findViewById(R.id.tvInstruction);
    if (tvInstruction == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tvInstruction));
    }
    // The RecyclerView is only located here; no adapter or layout manager is set on it.
    RecyclerView rvQuestions = rootView.findViewById(R.id.rvQuestions);
    if (rvQuestions == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.rvQuestions));
    }
    Button btnSubmit = rootView.findViewById(R.id.btnSubmit);
    if (btnSubmit == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.btnSubmit));
    }
    // The root must be a LinearLayout. Any other type fails with ClassCastException only after all
    // five lookups pass.
    return new ActivityStudentKycBinding((LinearLayout) rootView, ivBack, tvTitle, tvInstruction, rvQuestions, btnSubmit);
  }
}
