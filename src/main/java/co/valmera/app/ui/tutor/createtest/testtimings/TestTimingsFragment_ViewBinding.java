/*
 * Looks up TestTimingsFragment's views by id in the inflated layout and stores them into the
 * fragment's fields. It also wires six click targets and two checkboxes to the fragment's
 * handlers. The constructor runs once per view, and unbind is meant to run once when that view
 * goes away. It nulls every field it set and removes the listeners, so the fragment keeps no views
 * of a destroyed layout. A second unbind throws, since target is already null. Each lookup throws
 * if the id is missing or of another type, naming the field or method in its message.
 */
package co.valmera.app.ui.tutor.createtest.testtimings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

/** Binds TestTimingsFragment's views and its click and check handlers, as ButterKnife would generate it. */
public class TestTimingsFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which marks the binding as cleared.
     */
    private TestTimingsFragment target;
    /**
     * Kept so unbind can remove the click listeners, since most of these views are not stored in
     * the fragment.
     */
    private View[] clickViews;
    /**
     * The checkboxes that got change listeners, kept for the same reason.
     */
    private CompoundButton[] checkViews;

    public TestTimingsFragment_ViewBinding(final TestTimingsFragment target, View source) {
        this.target = target;
        // Views bound to fields; tv_select_date and tv_select_time are also click targets below.
        target.cb_noa = Utils.findRequiredViewAsType(source, R.id.cb_noa, "field 'cb_noa'", CheckBox.class);
        target.ll_cms_time = Utils.findRequiredViewAsType(source, R.id.ll_cms_time, "field 'll_cms_time'", LinearLayout.class);
        target.et_no_of_attempts = Utils.findRequiredViewAsType(source, R.id.et_no_of_attempts, "field 'et_no_of_attempts'", EditText.class);
        target.tv_select_start_time = Utils.findRequiredViewAsType(source, R.id.tv_select_start_time, "field 'tv_select_start_time'", TextView.class);
        target.tv_select_end_time = Utils.findRequiredViewAsType(source, R.id.tv_select_end_time, "field 'tv_select_end_time'", TextView.class);
        target.ll_offline_proprofs_time = Utils.findRequiredViewAsType(source, R.id.ll_offline_proprofs_time, "field 'll_offline_proprofs_time'", LinearLayout.class);
        target.cb_send_sms_test = Utils.findRequiredViewAsType(source, R.id.cb_send_sms_test, "field 'cb_send_sms_test'", CheckBox.class);
        target.cb_remind_sms_test = Utils.findRequiredViewAsType(source, R.id.cb_remind_sms_test, "field 'cb_remind_sms_test'", CheckBox.class);
        target.swToShowTestResult = Utils.findRequiredViewAsType(source, R.id.swToShowTestResult, "field 'swToShowTestResult'", SwitchCompat.class);
        target.tv_select_date = Utils.findRequiredViewAsType(source, R.id.tv_select_date, "field 'tv_select_date'", TextView.class);
        target.tv_select_time = Utils.findRequiredViewAsType(source, R.id.tv_select_time, "field 'tv_select_time'", TextView.class);
        target.tv_specific_date = Utils.findRequiredViewAsType(source, R.id.tv_specific_date, "field 'tv_specific_date'", TextView.class);
        target.tv_testbook_info = Utils.findRequiredViewAsType(source, R.id.tv_testbook_info, "field 'tv_testbook_info'", TextView.class);
        target.ll_noa = Utils.findRequiredViewAsType(source, R.id.ll_noa, "field 'll_noa'", LinearLayout.class);
        target.rb_deadline = Utils.findRequiredViewAsType(source, R.id.rb_deadline, "field 'rb_deadline'", RadioButton.class);
        target.rb_specific_date = Utils.findRequiredViewAsType(source, R.id.rb_specific_date, "field 'rb_specific_date'", RadioButton.class);
        target.tvOnSpecificDate = Utils.findRequiredViewAsType(source, R.id.tvOnSpecificDate, "field 'tvOnSpecificDate'", TextView.class);
        target.ll_test_specific_time = Utils.findRequiredViewAsType(source, R.id.ll_test_specific_time, "field 'll_test_specific_time'", LinearLayout.class);
        target.ll_test_result_settings = Utils.findRequiredViewAsType(source, R.id.ll_test_result_settings, "field 'll_test_result_settings'", LinearLayout.class);
        target.tvDeadline = Utils.findRequiredViewAsType(source, R.id.tvDeadline, "field 'tvDeadline'", TextView.class);
        target.tvNote = Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'tvNote'", TextView.class);
        // Order matters: the listeners below pick views by index, from btnDone at 0 to
        // tv_select_time at 5. btnDone and the start, end and specific-date views are looked up
        // only for clicks and never stored in fields.
        clickViews = new View[]{
                Utils.findRequiredView(source, R.id.btnDone, "method 'onDoneClicked'"),
                Utils.findRequiredView(source, R.id.tv_select_date, "method 'onSelectDateClicked'"),
                Utils.findRequiredView(source, R.id.tv_select_start_date, "method 'onSelectStartDateClicked'"),
                Utils.findRequiredView(source, R.id.tv_select_end_date, "method 'onSelectEndDateClicked'"),
                Utils.findRequiredView(source, R.id.tv_select_specific_date, "method 'onSelectResultDate'"),
                Utils.findRequiredView(source, R.id.tv_select_time, "method 'onSelectTimeClicked'")
        };
        // DebouncingOnClickListener drops a second click that arrives before the first is handled,
        // so a double tap on Done runs onDoneClicked once.
        clickViews[0].setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDoneClicked();
            }
        });
        clickViews[1].setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectDateClicked();
            }
        });
        clickViews[2].setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectStartDateClicked();
            }
        });
        clickViews[3].setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectEndDateClicked();
            }
        });
        clickViews[4].setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectResultDate();
            }
        });
        clickViews[5].setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectTimeClicked();
            }
        });
        // Must list exactly the checkboxes given listeners below, since unbind clears change
        // listeners only through this array.
        checkViews = new CompoundButton[]{target.cb_noa, target.cb_send_sms_test};
        // The fragment's handlers receive the button and its new checked state; cb_remind_sms_test
        // gets no listener.
        target.cb_noa.setOnCheckedChangeListener(target::onNoaCbClicked);
        target.cb_send_sms_test.setOnCheckedChangeListener(target::onSendSmsCheck);
    }

    @Override
    public void unbind() {
        TestTimingsFragment target = this.target;
        // Stops a second unbind from clearing an already cleared fragment.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.cb_noa = null;
        target.ll_cms_time = null;
        target.et_no_of_attempts = null;
        target.tv_select_start_time = null;
        target.tv_select_end_time = null;
        target.ll_offline_proprofs_time = null;
        target.cb_send_sms_test = null;
        target.cb_remind_sms_test = null;
        target.swToShowTestResult = null;
        target.tv_select_date = null;
        target.tv_select_time = null;
        target.tv_specific_date = null;
        target.tv_testbook_info = null;
        target.ll_noa = null;
        target.rb_deadline = null;
        target.rb_specific_date = null;
        target.tvOnSpecificDate = null;
        target.ll_test_specific_time = null;
        target.ll_test_result_settings = null;
        target.tvDeadline = null;
        target.tvNote = null;
        // Listeners are cleared through the arrays because the click-only views have no field to
        // reach them by.
        for (View view : clickViews) view.setOnClickListener(null);
        for (CompoundButton view : checkViews) view.setOnCheckedChangeListener(null);
        clickViews = null;
        checkViews = null;
    }
}
