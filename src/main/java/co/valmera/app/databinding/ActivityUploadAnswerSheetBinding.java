// Written by hand in the form Android's view binding generates for res/layout/activity_upload_answer_sheet.xml.
package co.valmera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import co.valmera.app.R;
import java.lang.NullPointerException;
import java.lang.String;

/**
 * Holds references to the nine views of activity_upload_answer_sheet, resolved by bind. The
 * lookups run in alphabetical order of id, and the first one missing aborts with its resource
 * name.
 */
public final class ActivityUploadAnswerSheetBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each field's type is a requirement on the layout. findViewById is generic, so an element of a
   * different class under this id fails with ClassCastException at its assignment in bind, not
   * with the missing-view message.
   */
  @NonNull
  public final LinearLayout addAnswerSheetView;

  @NonNull
  public final TextView answerSheetCount;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final TextView hideHintButton;

  @NonNull
  public final LinearLayout hintLayout;

  @NonNull
  public final TextView maxLimitView;

  @NonNull
  public final TextView showHintButton;

  @NonNull
  public final Button submitButton;

  /**
   * This is the androidx.appcompat Toolbar. The layout must use that class or a subclass, not the
   * framework android.widget.Toolbar, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  private ActivityUploadAnswerSheetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout addAnswerSheetView, @NonNull TextView answerSheetCount,
      @NonNull TextView emptyView, @NonNull TextView hideHintButton, @NonNull LinearLayout hintLayout,
      @NonNull TextView maxLimitView, @NonNull TextView showHintButton, @NonNull Button submitButton,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.addAnswerSheetView = addAnswerSheetView;
    this.answerSheetCount = answerSheetCount;
    this.emptyView = emptyView;
    this.hideHintButton = hideHintButton;
    this.hintLayout = hintLayout;
    this.maxLimitView = maxLimitView;
    this.showHintButton = showHintButton;
    this.submitButton = submitButton;
    this.toolbar = toolbar;
  }

  /**
   * Returns the LinearLayout passed to bind, the root of the inflated layout.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUploadAnswerSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUploadAnswerSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Adding happens in the explicit addView
    // below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_upload_answer_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUploadAnswerSheetBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing ends the block and
    // names its id in the exception below.
    int id;
    missingId: {
      id = R.id.add_answer_sheet_view;
      // The assignment casts whatever findViewById returns to LinearLayout. A null result means
      // the id is absent from rootView and all its descendants.
      LinearLayout addAnswerSheetView = rootView.findViewById(id);
      if (addAnswerSheetView == null) {
        break missingId;
      }
      id = R.id.answer_sheet_count;
      TextView answerSheetCount = rootView.findViewById(id);
      if (answerSheetCount == null) {
        break missingId;
      }
      id = R.id.empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }
      id = R.id.hide_hint_button;
      TextView hideHintButton = rootView.findViewById(id);
      if (hideHintButton == null) {
        break missingId;
      }
      id = R.id.hint_layout;
      LinearLayout hintLayout = rootView.findViewById(id);
      if (hintLayout == null) {
        break missingId;
      }
      id = R.id.max_limit_view;
      TextView maxLimitView = rootView.findViewById(id);
      if (maxLimitView == null) {
        break missingId;
      }
      id = R.id.show_hint_button;
      TextView showHintButton = rootView.findViewById(id);
      if (showHintButton == null) {
        break missingId;
      }
      id = R.id.submit_button;
      Button submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // The root itself must be a LinearLayout. A wrong root type surfaces here as
      // ClassCastException, only after all nine lookups succeed.
      return new ActivityUploadAnswerSheetBinding((LinearLayout) rootView, addAnswerSheetView,
          answerSheetCount, emptyView, hideHintButton, hintLayout, maxLimitView, showHintButton,
          submitButton, toolbar);
    }
    // id names the first failed lookup. For example, if the first eight views are found and
    // toolbar is not, id is R.id.toolbar and the message reports it in the form
    // package:id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
