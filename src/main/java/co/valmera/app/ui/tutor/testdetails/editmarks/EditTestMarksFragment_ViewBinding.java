/*
 * Connects EditTestMarksFragment's annotated fields to views in its inflated layout. It also
 * forwards clicks on three views to the fragment's click handlers through debounced listeners. The
 * constructor fails if any required view is missing or has the wrong type. unbind later nulls
 * every field and removes the three listeners, and it may be called only once. Ids are looked up
 * from two R classes, so each id used must exist in the fragment's layout.
 */
package co.valmera.app.ui.tutor.testdetails.editmarks;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.valmera.app.R;

public class EditTestMarksFragment_ViewBinding implements Unbinder {
    private EditTestMarksFragment target;

    /**
     * The three clickable views are kept only so unbind can remove their listeners.
     */
    private View editMarksView;

    private View addSectionView;

    private View uploadMarksView;

    /**
     * findRequiredView and findRequiredViewAsType throw when the id is absent, and the description
     * string names the field in that error.
     */
    public EditTestMarksFragment_ViewBinding(final EditTestMarksFragment target, View source) {
        this.target = target;

        View view;
        target.tv_test_name = Utils.findRequiredViewAsType(source, R.id.tv_test_name, "field 'tv_test_name'", TextView.class);
        target.tv_assignee_name = Utils.findRequiredViewAsType(source, R.id.tv_assignee_name, "field 'tv_assignee_name'", TextView.class);
        target.tv_test_time = Utils.findRequiredViewAsType(source, R.id.tv_test_time, "field 'tv_test_time'", TextView.class);
        target.tv_test_date = Utils.findRequiredViewAsType(source, R.id.tv_test_date, "field 'tv_test_date'", TextView.class);
        target.ll_online_label = Utils.findRequiredViewAsType(source, R.id.ll_online_label, "field 'll_online_label'", LinearLayout.class);
        target.ll_offline_label = Utils.findRequiredViewAsType(source, R.id.ll_offline_label, "field 'll_offline_label'", LinearLayout.class);
        // From here most ids come from the app's R class instead of the imported one; both must
        // resolve inside the same layout.
        target.common_layout_footer = Utils.findRequiredView(source, co.valmera.app.R.id.common_layout_footer, "field 'common_layout_footer'");
        target.et_total_marks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.et_total_marks, "field 'et_total_marks'", EditText.class);
        target.rv_students_marks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_students_marks, "field 'rv_students_marks'", RecyclerView.class);
        view = Utils.findRequiredView(source, co.valmera.app.R.id.b_upload_marks, "field 'b_upload_marks' and method 'onEditMarksDoneClicked'");
        // castView checks that the found view is a Button before assigning it.
        target.b_upload_marks = Utils.castView(view, co.valmera.app.R.id.b_upload_marks, "field 'b_upload_marks'", Button.class);
        uploadMarksView = view;
        // The debouncing listener drops a second click that comes in too quickly after the first,
        // so one tap triggers one upload or dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEditMarksDoneClicked();
            }
        });
        target.ll_student_list = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_student_list, "field 'll_student_list'", LinearLayout.class);
        target.tv_edit_max_marks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_edit_max_marks, "field 'tv_edit_max_marks'", TextView.class);
        target.iv_edit_marks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.iv_edit_marks, "field 'iv_edit_marks'", ImageView.class);
        target.cb_enable_sections = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.cb_enable_sections, "field 'cb_enable_sections'", CheckBox.class);
        target.tv_no_sections = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_no_sections, "field 'tv_no_sections'", TextView.class);
        target.ll_sections_enabled = Utils.findRequiredView(source, co.valmera.app.R.id.ll_sections_enabled, "field 'll_sections_enabled'");
        target.rv_sections = Utils.findRequiredViewAsType(source, R.id.rv_sections, "field 'rv_sections'", RecyclerView.class);
        view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_add_section, "field 'll_add_section' and method 'onAddSectionClicked'");
        target.ll_add_section = view;
        addSectionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddSectionClicked();
            }
        });
        target.layout_rv_students = Utils.findRequiredView(source, co.valmera.app.R.id.layout_rv_students, "field 'layout_rv_students'");
        target.layout_rv_sections = Utils.findRequiredView(source, co.valmera.app.R.id.layout_rv_sections, "field 'layout_rv_sections'");
        target.ll_sections_header = Utils.findRequiredView(source, co.valmera.app.R.id.ll_sections_header, "field 'll_sections_header'");
        // This view is bound only for its click handler and has no matching field on the fragment.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_edit_marks, "method 'onEditMarksOptionClicked'");
        editMarksView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEditMarksOptionClicked();
            }
        });
    }

    @Override
    public void unbind() {
        EditTestMarksFragment target = this.target;
        // Clearing target first makes any second call fail instead of nulling the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv_test_name = null;
        target.tv_assignee_name = null;
        target.tv_test_time = null;
        target.tv_test_date = null;
        target.ll_online_label = null;
        target.ll_offline_label = null;
        target.common_layout_footer = null;
        target.et_total_marks = null;
        target.rv_students_marks = null;
        target.b_upload_marks = null;
        target.ll_student_list = null;
        target.tv_edit_max_marks = null;
        target.iv_edit_marks = null;
        target.cb_enable_sections = null;
        target.tv_no_sections = null;
        target.ll_sections_enabled = null;
        target.rv_sections = null;
        target.ll_add_section = null;
        target.layout_rv_students = null;
        target.layout_rv_sections = null;
        target.ll_sections_header = null;

        // Removing the listeners stops the views from keeping the fragment alive through the
        // anonymous click handlers.
        uploadMarksView.setOnClickListener(null);
        uploadMarksView = null;
        addSectionView.setOnClickListener(null);
        addSectionView = null;
        editMarksView.setOnClickListener(null);
        editMarksView = null;
    }
}
