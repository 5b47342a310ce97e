/*
 * Looks up AttendanceFragment's list and its empty-state text in the inflated view and assigns
 * them to its fields. unbind() clears them again and may run only once.
 */
package co.valmera.app.ui.tutor.attendance.viewmark;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.valmera.app.R;

/** Binds AttendanceFragment's list and its empty text. */
public class AttendanceFragment_ViewBinding implements Unbinder {
  private AttendanceFragment target;

  public AttendanceFragment_ViewBinding(AttendanceFragment target, View source) {
    this.target = target;
    // A required lookup throws if the layout lacks the id or the view has another type.
    target.rv_attendance = Utils.findRequiredViewAsType(source, R.id.rv_attendance, "field 'rv_attendance'", RecyclerView.class);
    target.tv_no_items = Utils.findRequiredViewAsType(source, R.id.tv_no_items, "field 'tv_no_items'", TextView.class);
  }

  @Override
  public void unbind() {
    AttendanceFragment target = this.target;
    // A second unbind throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.rv_attendance = null;
    target.tv_no_items = null;
  }
}
