/*
 * Binds the views of a test statistics layout into a TestStatsFragment's fields and wires four
 * clickable views to the fragment's handler methods. The constructor does every lookup at once,
 * and Butter Knife's required lookups throw when an id is absent or a view has the wrong type. The
 * four View fields keep the clickable views so that unbind can detach their listeners after the
 * fragment's fields are cleared. unbind works only once: it clears the target reference first and
 * throws on a second call.
 */
package co.valmera.app.ui.tutor.testdetails.stats;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import co.valmera.app.R;

import com.github.mikephil.charting.charts.PieChart;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TestStatsFragment_ViewBinding implements Unbinder {
    public TestStatsFragment target;

    /**
     * Holds the edit-marks button so unbind can still reach it and remove its listener after
     * target.b_edit_marks has been set to null.
     */
    public View editMarksView;

    /**
     * Holds the leaderboard button for the same reason, because its listener must be detached in
     * unbind.
     */
    public View leaderBoardView;

    /**
     * Holds the students header view, which is bound as a plain View, so unbind can detach its
     * sort listener.
     */
    public View studentsView;

    /**
     * Holds the score header view so unbind can detach the listener that calls onMarksSortClicked.
     */
    public View scoreView;

    /**
     * source must be the inflated root that contains every id used below, and target gets its
     * fields filled in place. The target parameter is final so the anonymous listeners can capture
     * it.
     */
    public TestStatsFragment_ViewBinding(final TestStatsFragment target, View source) {
        this.target = target;

        View view;
        // Each id must exist in the layout passed as source.
        target.tv_test_name = Utils.findRequiredViewAsType(source, R.id.tv_test_name, "field 'tv_test_name'", TextView.class);
        target.tv_assignee_name = Utils.findRequiredViewAsType(source, R.id.tv_assignee_name, "field 'tv_assignee_name'", TextView.class);
        target.tv_test_time = Utils.findRequiredViewAsType(source, R.id.tv_test_time, "field 'tv_test_time'", TextView.class);
        target.tv_test_date = Utils.findRequiredViewAsType(source, R.id.tv_test_date, "field 'tv_test_date'", TextView.class);
        target.ll_online_label = Utils.findRequiredViewAsType(source, R.id.ll_online_label, "field 'll_online_label'", LinearLayout.class);
        target.ll_offline_label = Utils.findRequiredViewAsType(source, R.id.ll_offline_label, "field 'll_offline_label'", LinearLayout.class);
        target.ll_practice_label = Utils.findRequiredViewAsType(source, R.id.ll_practice_label, "field 'll_practice_label'", LinearLayout.class);

        // Bound as a plain View with no cast, so any view type under this id is accepted.
        target.common_layout_footer = Utils.findRequiredView(source, co.valmera.app.R.id.common_layout_footer, "field 'common_layout_footer'");

        target.tv_no_stats = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_no_stats, "field 'tv_no_stats'", TextView.class);
        target.rv_students_marks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rv_students_marks, "field 'rv_students_marks'", RecyclerView.class);
        target.chart_batch_test_stats = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.chart_batch_test_stats, "field 'chart_batch_test_stats'", PieChart.class);
        target.tv_avg_grade = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_avg_grade, "field 'tv_avg_grade'", TextView.class);
        target.ll_avg_grade = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_avg_grade, "field 'll_avg_grade'", LinearLayout.class);
        target.tv_total_marks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_total_marks, "field 'tv_total_marks'", TextView.class);
        target.tv_avg_marks = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_avg_marks, "field 'tv_avg_marks'", TextView.class);
        target.tv_avg_time_taken_label = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_avg_time_taken_label, "field 'tv_avg_time_taken_label'", TextView.class);
        target.tv_avg_time_taken = Utils.findRequiredViewAsType(source, R.id.tv_avg_time_taken, "field 'tv_avg_time_taken'", TextView.class);
        target.tv_mins = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_mins, "field 'tv_mins'", TextView.class);
        target.tv_total_students = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_total_students, "field 'tv_total_students'", TextView.class);
        target.tv_appeared_students = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.tv_appeared_students, "field 'tv_appeared_students'", TextView.class);

        // The description names both the field and the click method, so a missing-id error
        // mentions the handler as well as the field.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.b_edit_marks, "field 'b_edit_marks' and method 'onEditMarksClicked'");
        // castView throws if the view found under b_edit_marks is not a Button, so the layout must
        // declare it as one.
        target.b_edit_marks = Utils.castView(view, co.valmera.app.R.id.b_edit_marks, "field 'b_edit_marks'", Button.class);
        editMarksView = view;
        // The debouncing listener drops a second click that arrives before the first has been
        // handled, so a double tap does not call onEditMarksClicked twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onEditMarksClicked();
            }
        });

        view = Utils.findRequiredView(source, co.valmera.app.R.id.b_show_leaderBoard, "field 'b_show_leaderBoard' and method 'onViewLeaderClicked'");
        target.b_show_leaderBoard = Utils.castView(view, co.valmera.app.R.id.b_show_leaderBoard, "field 'b_show_leaderBoard'", Button.class);
        leaderBoardView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewLeaderClicked();
            }
        });

        target.ll_stats = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.ll_stats, "field 'll_stats'", LinearLayout.class);
        target.llHeader = Utils.findRequiredViewAsType(source, R.id.ll_header, "field 'llHeader'", LinearLayout.class);
        target.rl_online_data = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.rl_online_data, "field 'rl_online_data'", RelativeLayout.class);

        // Kept as an untyped View because only its click behaviour is needed, and any layout type
        // can carry this id.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_students, "field 'll_students' and method 'onNamesSortClicked'");
        target.ll_students = view;
        studentsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onNamesSortClicked();
            }
        });

        // Same pattern as the students header: an untyped view whose click calls
        // onMarksSortClicked on the fragment.
        view = Utils.findRequiredView(source, co.valmera.app.R.id.ll_score, "field 'll_score' and method 'onMarksSortClicked'");
        target.ll_score = view;
        scoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onMarksSortClicked();
            }
        });

        target.cv_pie_chart = Utils.findRequiredViewAsType(source, co.valmera.app.R.id.cv_pie_chart, "field 'cv_pie_chart'", CardView.class);
    }

    @Override
    public void unbind() {
        // The reference is copied to a local first, so the fragment's fields can still be cleared
        // through it after this.target has been nulled.
        TestStatsFragment target = this.target;
        // A second unbind finds target null and fails here, so callers must unbind exactly once
        // per binding.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing the target before the fields means that a repeated call fails the check above
        // instead of clearing the fields again.
        this.target = null;
        target.tv_test_name = null;
        target.tv_assignee_name = null;
        target.tv_test_time = null;
        target.tv_test_date = null;
        target.ll_online_label = null;
        target.ll_offline_label = null;
        target.ll_practice_label = null;
        target.common_layout_footer = null;
        target.tv_no_stats = null;
        target.rv_students_marks = null;
        target.chart_batch_test_stats = null;
        target.tv_avg_grade = null;
        target.ll_avg_grade = null;
        target.tv_total_marks = null;
        target.tv_avg_marks = null;
        target.tv_avg_time_taken_label = null;
        target.tv_avg_time_taken = null;
        target.tv_mins = null;
        target.tv_total_students = null;
        target.tv_appeared_students = null;
        target.b_edit_marks = null;
        target.b_show_leaderBoard = null;
        target.ll_stats = null;
        target.llHeader = null;
        target.rl_online_data = null;
        target.ll_students = null;
        target.ll_score = null;
        target.cv_pie_chart = null;

        // The anonymous listeners capture the fragment, so removing them from the views ends the
        // hold that the views have on the fragment through those listeners.
        editMarksView.setOnClickListener(null);
        editMarksView = null;
        leaderBoardView.setOnClickListener(null);
        leaderBoardView = null;
        studentsView.setOnClickListener(null);
        studentsView = null;
        scoreView.setOnClickListener(null);
        scoreView = null;
    }
}
