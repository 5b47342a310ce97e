/*
 * Builds a batch test's result screen from the arguments set by newInstance, falling back to the
 * host's StatsListener for the stats when none were passed. setupViews first fills the header from
 * the test's type and times. It stops at the no-stats message when there are no stats or nobody
 * appeared. Otherwise it fills the totals, the pie chart and grade, and a read-only
 * StudentMarkAdapter over a copy of the students. The sort buttons reorder that adapter and do
 * nothing before it exists, and editing marks is handed back to the host.
 */
package co.valmera.app.ui.tutor.testdetails.stats;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import butterknife.ButterKnife;
import co.valmera.app.R;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.tutor.testdetails.StudentMarkAdapter;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils;

/**
 * A batch test's results: maximum and average marks, how many of the students appeared, the
 * average as a share of the maximum on the chart with its grade, and the students' marks and ranks,
 * sorted by name or marks. Without stats (no one appeared yet) it says so. The stats are the
 * host's (StatsListener), which also opens the marks for editing.
 */
public class TestStatsFragment extends BaseFragment implements StudentMarkAdapter.StudentMarkListener {

    public static final String TAG = TestStatsFragment.class.getSimpleName();

    /**
     * The host activity must implement this, and onAttach refuses any other context.
     */
    public interface StatsListener {
        BatchStats getBatchStats();

        boolean canEditMarks();

        void openEditMarks();

        void onRefreshRequested();
    }

    TextView tv_test_name, tv_assignee_name, tv_test_time, tv_test_date, tv_no_stats, tv_avg_grade, tv_total_marks,
            tv_avg_marks, tv_avg_time_taken_label, tv_avg_time_taken, tv_mins, tv_total_students, tv_appeared_students;
    LinearLayout ll_online_label, ll_offline_label, ll_practice_label, ll_avg_grade, ll_stats, llHeader;
    View common_layout_footer, ll_students, ll_score;
    RecyclerView rv_students_marks;
    PieChart chart_batch_test_stats;
    Button b_edit_marks, b_show_leaderBoard;
    RelativeLayout rl_online_data;
    CardView cv_pie_chart;

    private StatsListener listener;
    private TestBaseModel test;
    private boolean hasStats;
    private StudentMarkAdapter adapter;
    /**
     * Direction of the next marks sort: it starts highest first and flips on each click.
     */
    private boolean marksDescending = true;

    public static TestStatsFragment newInstance(BatchStats stats, TestBaseModel test, boolean hasStats) {
        TestStatsFragment fragment = new TestStatsFragment();
        Bundle args = new Bundle();
        args.putParcelable("PARAM_TEST_STATS", stats);
        args.putParcelable("param_test", test);
        args.putBoolean("PARAM_HAS_STATS", hasStats);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Thrown at attach, so a host without StatsListener fails at once rather than when the
        // stats or an edit are asked for.
        if (!(context instanceof StatsListener)) {
            throw new RuntimeException(context + " must implement StatsListener");
        }
        listener = (StatsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the host activity.
        listener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_stats, container, false);
        setUnbinder(ButterKnife.bind(this, view));
        return view;
    }

    @Override
    public void setupViews(View view) {
        test = requireArguments().getParcelable("param_test");
        BatchStats stats = requireArguments().getParcelable("PARAM_TEST_STATS");
        // Stats passed as an argument take precedence; the host's are read only when the argument
        // is null.
        if (stats == null) stats = listener.getBatchStats();
        hasStats = requireArguments().getBoolean("PARAM_HAS_STATS");

        tv_test_name.setText(test.getTestName());
        tv_assignee_name.setText(getString(R.string.by_person, test.getTutorName()));
        tv_test_date.setVisibility(View.GONE);
        // Online is whatever is neither offline nor practice, so exactly one of the three labels
        // shows.
        boolean offline = test.getTestType() == AppConstants.TestType.Offline.getValue();
        boolean practice = test.getTestType() == AppConstants.TestType.Practice.getValue();
        ll_offline_label.setVisibility(offline ? View.VISIBLE : View.GONE);
        ll_practice_label.setVisibility(practice ? View.VISIBLE : View.GONE);
        ll_online_label.setVisibility(!offline && !practice ? View.VISIBLE : View.GONE);
        // An offline test shows when it starts and any other test when it ends, both converted
        // from the server format to the display one.
        String time = DateUtils.convertTime(offline ? test.getStartTime() : test.getEndTime(), DateUtils.SERVER_FORMAT, DateUtils.DATE_TIME_FORMAT);
        tv_test_time.setText(getString(offline ? R.string.label_starts_at_xs : R.string.label_ends_at_xs, time));
        common_layout_footer.setVisibility(View.GONE);
        // The edit button shows only for offline tests, and the online data block only for the
        // others.
        b_edit_marks.setVisibility(offline ? View.VISIBLE : View.GONE);
        rl_online_data.setVisibility(offline ? View.GONE : View.VISIBLE);

        // Null stats or zero appeared students leave only the header and the message. The adapter
        // then stays null, which makes the sort handlers return early.
        if (stats == null || stats.getAppearedStudents() == 0) {
            tv_no_stats.setVisibility(View.VISIBLE);
            ll_stats.setVisibility(View.GONE);
            return;
        }
        tv_no_stats.setVisibility(View.GONE);
        ll_stats.setVisibility(View.VISIBLE);
        tv_total_marks.setText(format(stats.getMaxMarks()));
        tv_avg_marks.setText(format(stats.getAverageMarks()));
        tv_total_students.setText(String.valueOf(stats.getTotalStudents()));
        tv_appeared_students.setText(String.valueOf(stats.getAppearedStudents()));
        // The average as a rounded share of the maximum: an average of 31 out of 40 gives 77.5,
        // which rounds to 78 and grade B. A maximum of 0 gives 0 rather than a division by zero.
        int percent = stats.getMaxMarks() > 0 ? (int) Math.round(stats.getAverageMarks() * 100 / stats.getMaxMarks()) : 0;
        List<PieEntry> entries = new ArrayList<>();
        // The two slices are clamped to 0–100 so they always add up to 100, while the centre text
        // shows the unclamped percent.
        entries.add(new PieEntry(Math.max(0, Math.min(100, percent))));
        entries.add(new PieEntry(100 - Math.max(0, Math.min(100, percent))));
        chart_batch_test_stats.setData(new PieData(new PieDataSet(entries, "")));
        chart_batch_test_stats.setCenterText(percent + "%");
        chart_batch_test_stats.invalidate();
        tv_avg_grade.setText(grade(percent));
        ll_avg_grade.setVisibility(View.VISIBLE);

        // The rows are read-only, so each shows marks and, once ranked, the rank.
        adapter = new StudentMarkAdapter(getContext(), new ArrayList<>(stats.getStudents()), stats.getMaxMarks(), this, false, false);
        rv_students_marks.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_students_marks.setAdapter(adapter);
        // Starts in rank order.
        onViewLeaderClicked();
    }

    private static String format(double value) {
        // Whole values print without decimals and others with two, in the device locale: 40.0
        // gives 40, and 7.5 gives 7.50.
        return value % 1 == 0 ? String.valueOf((int) value) : String.format(Locale.getDefault(), "%.2f", value);
    }

    /** A for 90% and above, then B (75), C (60), D (45), E below. */
    static String grade(int percent) {
        // Each threshold is inclusive: 90 is an A, 89 a B.
        if (percent >= 90) return "A";
        if (percent >= 75) return "B";
        if (percent >= 60) return "C";
        if (percent >= 45) return "D";
        return "E";
    }

    public void onEditMarksClicked() {
        // The host decides whether this user may edit; if not, the click does nothing.
        if (listener.canEditMarks()) {
            listener.openEditMarks();
        }
    }

    /** Ranks first: the students who appeared by rank, then the absent ones. */
    public void onViewLeaderClicked() {
        if (adapter == null) return;
        // Rank 0 sorts as the largest value, putting unranked students after every ranked one.
        adapter.sort(Comparator.comparingInt((StudentMarks s) -> s.getRank() == 0 ? Integer.MAX_VALUE : s.getRank()));
    }

    public void onNamesSortClicked() {
        if (adapter == null) return;
        // A null name sorts as empty, so it comes first; case is ignored.
        adapter.sort(Comparator.comparing((StudentMarks s) -> s.getStudentName() == null ? "" : s.getStudentName(), String.CASE_INSENSITIVE_ORDER));
    }

    /** Marks highest first, then lowest first on the next click. */
    public void onMarksSortClicked() {
        if (adapter == null) return;
        // Missing marks count as -1, so those students come last when sorting highest first and
        // first when sorting lowest first. The sort is stable, so ties keep the order of the
        // previous sort.
        Comparator<StudentMarks> byMarks = Comparator.comparingDouble((StudentMarks s) -> s.getMarks() == null ? -1 : s.getMarks());
        adapter.sort(marksDescending ? byMarks.reversed() : byMarks);
        marksDescending = !marksDescending;
    }
}
