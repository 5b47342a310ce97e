/*
 * Wires PaymentsInstallmentsActivity to its layout. The constructor looks up each required view by
 * id in source, casts it and stores it in the matching activity field, then sets click listeners
 * on the add and save buttons that call the activity's handlers. unbind reverses this by clearing
 * every field and both listeners, and may run only once per binding. The activity's fields hold
 * views only between the constructor and unbind.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

/** Binds PaymentsInstallmentsActivity's summary views and list, and its add and save buttons. */
public class PaymentsInstallmentsActivity_ViewBinding implements Unbinder {
  /**
   * Lets unbind reach the activity. unbind sets it to null, and that null is the already-unbound
   * check.
   */
  private PaymentsInstallmentsActivity target;

  /**
   * The button views are kept only so unbind can remove their listeners.
   */
  private View viewAdd;

  private View viewSave;

  public PaymentsInstallmentsActivity_ViewBinding(final PaymentsInstallmentsActivity target, View source) {
    this.target = target;
    // findRequiredViewAsType throws when the id is missing or the view is not of the given class,
    // and the description string names the field in that error.
    target.tv_fee_record_name = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_name, "field 'tv_fee_record_name'", TextView.class);
    target.tv_fee_record_student_name = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_student_name, "field 'tv_fee_record_student_name'", TextView.class);
    target.tv_fee_record_total_structure_fee = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_total_structure_fee, "field 'tv_fee_record_total_structure_fee'", TextView.class);
    target.tv_fee_record_discount = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_discount, "field 'tv_fee_record_discount'", TextView.class);
    target.tv_fee_record_discounted_amount = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_discounted_amount, "field 'tv_fee_record_discounted_amount'", TextView.class);
    target.tv_fee_record_tax_heading = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_tax_heading, "field 'tv_fee_record_tax_heading'", TextView.class);
    target.tv_fee_record_tax_value = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_tax_value, "field 'tv_fee_record_tax_value'", TextView.class);
    target.tv_fee_record_total_fee = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_total_fee, "field 'tv_fee_record_total_fee'", TextView.class);
    target.tv_fee_record_amount_paid = Utils.findRequiredViewAsType(source, R.id.tv_fee_record_amount_paid, "field 'tv_fee_record_amount_paid'", TextView.class);
    target.rv_fee_record_instalments = Utils.findRequiredViewAsType(source, R.id.rv_fee_record_instalments, "field 'rv_fee_record_instalments'", RecyclerView.class);
    viewAdd = Utils.findRequiredView(source, R.id.b_add_instalment, "method 'onAddInstalmentClicked'");
    // The debouncing listener ignores clicks that arrive in quick succession after one it
    // accepted, so a double tap does not add twice.
    viewAdd.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddInstalmentClicked();
      }
    });
    viewSave = Utils.findRequiredView(source, R.id.b_save_instalments, "method 'onSaveClicked'");
    // Same debouncing as the add button, so a double tap does not save twice.
    viewSave.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSaveClicked();
      }
    });
  }

  @Override
  public void unbind() {
    PaymentsInstallmentsActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.tv_fee_record_name = null;
    target.tv_fee_record_student_name = null;
    target.tv_fee_record_total_structure_fee = null;
    target.tv_fee_record_discount = null;
    target.tv_fee_record_discounted_amount = null;
    target.tv_fee_record_tax_heading = null;
    target.tv_fee_record_tax_value = null;
    target.tv_fee_record_total_fee = null;
    target.tv_fee_record_amount_paid = null;
    target.rv_fee_record_instalments = null;
    // The listeners hold the target, so they are removed before the button references are dropped.
    viewAdd.setOnClickListener(null);
    viewAdd = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
  }
}
