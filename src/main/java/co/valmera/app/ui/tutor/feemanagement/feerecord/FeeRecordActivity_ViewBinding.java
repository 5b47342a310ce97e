/*
 * Binds the views of a fee record screen to the fields of its activity and connects five clickable
 * views to the activity's handler methods. The constructor looks up each view in the source by id,
 * casts it to its expected widget type and assigns it to the activity. Each click listener
 * forwards taps to a handler on the activity. The five clickable views are also kept in this
 * object so that unbind can detach their listeners. unbind clears every field it set, and it may
 * run only once for each binding.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;

import co.valmera.app.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FeeRecordActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. It also records whether the bindings are still
   * live: unbind refuses to run when it is already null.
   */
  public FeeRecordActivity target;

  /**
   * This field and the four views below are kept only so that unbind can remove their click
   * listeners. Two of them are also stored in fields of the activity; the other three are not.
   */
  public View viewSelectDate;

  public View viewGstType;

  public View viewSelectStudent;

  public View viewSelectFeeStructure;

  public View viewDone;

  /**
   * Ids come from co.valmera.app.R, and each must match a view inside source.
   */
  public FeeRecordActivity_ViewBinding(final FeeRecordActivity target, View source) {
    this.target = target;

    // One scratch variable is reused for every view that also needs a click listener.
    View view;
    target.tv_student_name = Utils.findRequiredViewAsType(source, R.id.tv_student_name, "field 'tv_student_name'", TextView.class);
    target.et_transaction_name = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.et_transaction_name, "field 'et_transaction_name'", EditText.class);
    // The description names both the field and the handler method. It appears in the error Butter
    // Knife raises when the id is not found in source.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_select_date, "field 'tv_select_date' and method 'onSelectDateClicked'");
    target.tv_select_date = Utils.castView(view, co.valmera.app.R.id.tv_select_date, "field 'tv_select_date'", TextView.class);
    viewSelectDate = view;
    // The Butter Knife debouncing listener drops a click that arrives while an earlier one is
    // still pending, so a rapid double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectDateClicked();
      }
    });
    view = Utils.findRequiredView(source, co.valmera.app.R.id.tv_gst_type, "field 'tv_gst_type' and method 'onSelectGstTypeClicked'");
    target.tv_gst_type = Utils.castView(view, co.valmera.app.R.id.tv_gst_type, "field 'tv_gst_type'", TextView.class);
    viewGstType = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectGstTypeClicked();
      }
    });
    target.tv_gst_label = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_gst_label, "field 'tv_gst_label'", TextView.class);
    target.tv_fee_structure = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_fee_structure, "field 'tv_fee_structure'", TextView.class);
    target.tvDiscountAdjustment = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvDiscountAdjustment, "field 'tvDiscountAdjustment'", TextView.class);
    target.et_discount = Utils.findRequiredViewAsType(source, R.id.et_discount, "field 'et_discount'", EditText.class);
    target.spinner_handling_charge = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.spinner_handling_charge, "field 'spinner_handling_charge'", Spinner.class);
    target.llEzCreditLearnMore = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.llEzCreditLearnMore, "field 'llEzCreditLearnMore'", LinearLayout.class);
    target.tvEzCreditLearnMore = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvEzCreditLearnMore, "field 'tvEzCreditLearnMore'", TextView.class);
    target.tvEzCredStatus = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvEzCredStatus, "field 'tvEzCredStatus'", TextView.class);
    target.llEzCreditContainer = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.llEzCreditContainer, "field 'llEzCreditContainer'", LinearLayout.class);
    target.tvEmiSchemes = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tvEmiSchemes, "field 'tvEmiSchemes'", TextView.class);
    target.cbAllowEzCredit = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.cbAllowEzCredit, "field 'cbAllowEzCredit'", CheckBox.class);
    target.ll_help_videos = Utils.findRequiredViewAsType(source, R.id.ll_help_videos, "field 'll_help_videos'", LinearLayout.class);
    // This row has no field on the activity. It is bound only for its click handler.
    view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_select_student, "method 'onSelectStudentClicked'");
    viewSelectStudent = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectStudentClicked();
      }
    });
    view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_select_fee_structure, "method 'onSelectFeeStructureClicked'");
    viewSelectFeeStructure = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectFeeStructureClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_done, "method 'onNextClicked'");
    viewDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read into a local before the field is nulled, so that its view fields can
    // still be cleared below.
    FeeRecordActivity target = this.target;
    // A second call to unbind, or any call after the first, fails here instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_student_name = null;
    target.et_transaction_name = null;
    target.tv_select_date = null;
    target.tv_gst_type = null;
    target.tv_gst_label = null;
    target.tv_fee_structure = null;
    target.tvDiscountAdjustment = null;
    target.et_discount = null;
    target.spinner_handling_charge = null;
    target.llEzCreditLearnMore = null;
    target.tvEzCreditLearnMore = null;
    target.tvEzCredStatus = null;
    target.llEzCreditContainer = null;
    target.tvEmiSchemes = null;
    target.cbAllowEzCredit = null;
    target.ll_help_videos = null;

    // The listeners are removed as well as the views being dropped. Each anonymous listener
    // captures target, so a view left holding its listener would keep the activity reachable.
    viewSelectDate.setOnClickListener(null);
    viewSelectDate = null;
    viewGstType.setOnClickListener(null);
    viewGstType = null;
    viewSelectStudent.setOnClickListener(null);
    viewSelectStudent = null;
    viewSelectFeeStructure.setOnClickListener(null);
    viewSelectFeeStructure = null;
    viewDone.setOnClickListener(null);
    viewDone = null;
  }
}
