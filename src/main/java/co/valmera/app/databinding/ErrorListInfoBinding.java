// Written by hand in the form Android's view binding generates for res/layout/error_list_info.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import co.valmera.app.R;
import com.google.android.material.textview.MaterialTextView;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds references to the seven views of error_list_info, resolved by bind in field order. A
 * binding is created only when every view is present.
 */
public final class ErrorListInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the androidx.appcompat Toolbar. A framework android.widget.Toolbar under this id would
   * fail with ClassCastException in bind.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvErrors;

  @NonNull
  public final RecyclerView rvErrorList;

  @NonNull
  public final TextView tvFooter;

  @NonNull
  public final TextView tvFooterDescription;

  /**
   * Typed as MaterialTextView, so the layout element under mtv_footer_button must be a
   * MaterialTextView or a subclass. A plain TextView there throws ClassCastException at its
   * assignment in bind.
   */
  @NonNull
  public final MaterialTextView mtvFooterButton;

  private ErrorListInfoBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull TextView tvHeader, @NonNull TextView tvErrors, @NonNull RecyclerView rvErrorList, @NonNull TextView tvFooter, @NonNull TextView tvFooterDescription, @NonNull MaterialTextView mtvFooterButton) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.tvHeader = tvHeader;
    this.tvErrors = tvErrors;
    this.rvErrorList = rvErrorList;
    this.tvFooter = tvFooter;
    this.tvFooterDescription = tvFooterDescription;
    this.mtvFooterButton = mtvFooterButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout passed to bind, the root of the inflated tree.
    return rootView;
  }

  @NonNull
  public static ErrorListInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorListInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root. Adding happens in the explicit addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.error_list_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorListInfoBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = rootView.findViewById(id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tv_errors;
      TextView tvErrors = rootView.findViewById(id);
      if (tvErrors == null) {
        break missingId;
      }

      id = R.id.rv_error_list;
      // The RecyclerView is only located; no adapter or layout manager is set on it here.
      RecyclerView rvErrorList = rootView.findViewById(id);
      if (rvErrorList == null) {
        break missingId;
      }

      id = R.id.tv_footer;
      TextView tvFooter = rootView.findViewById(id);
      if (tvFooter == null) {
        break missingId;
      }

      id = R.id.tv_footer_description;
      TextView tvFooterDescription = rootView.findViewById(id);
      if (tvFooterDescription == null) {
        break missingId;
      }

      id = R.id.mtv_footer_button;
      MaterialTextView mtvFooterButton = rootView.findViewById(id);
      if (mtvFooterButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other root type throws ClassCastException only after
      // all seven lookups pass.
      return new ErrorListInfoBinding((LinearLayout) rootView, toolbar, tvHeader, tvErrors, rvErrorList, tvFooter, tvFooterDescription, mtvFooterButton);
    }
    // id holds the first id that was not found. For example, with toolbar, tv_header and tv_errors
    // present but rv_error_list absent, the message names rv_error_list and the footer views are
    // never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
