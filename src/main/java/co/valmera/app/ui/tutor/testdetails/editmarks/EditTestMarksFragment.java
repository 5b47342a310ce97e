/*
 * Runs a tutor screen that sets a test's maximum marks, optionally split into sections, and then
 * collects per-student marks. setUp reads the test and its batch stats from the arguments and
 * builds the student-marks and sections adapters. It then picks the starting mode: setup mode if
 * no maximum marks exist yet, otherwise the marks list. The upload button changes meaning by mode.
 * With the student list hidden it sends the maximum marks and sections through submitSectionMarks.
 * With the list visible it shows an overview sheet and then sends the marks through
 * submitOfflineMarks. The presenter delivers student pages into the adapter as the list scrolls.
 */
package co.valmera.app.ui.tutor.testdetails.editmarks;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.student.TestLinkModel;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.data.model.tests.student.StudentTestStatsv2;
import co.valmera.app.ui.tutor.testdetails.StudentMarkAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.student.tests.SectionsAdapter;
import co.valmera.app.ui.student.tests.performance.TestPerformanceView;
import co.valmera.app.ui.student.tests.performance.TestPresenter;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import javax.inject.Inject;

public class EditTestMarksFragment extends BaseFragment implements TestPerformanceView,
        SectionsAdapter.SectionItemListener, StudentMarkAdapter.StudentMarkListener {

    public static final String TAG = EditTestMarksFragment.class.getSimpleName();

    /**
     * Callbacks into the host activity, which onAttach requires to implement this interface.
     */
    public interface EditMarksListener {
        /**
         * The last two arguments carry the send-SMS checkbox state and the ids returned by the
         * marks adapter's getSelectedStudentIds.
         */
        void submitOfflineMarks(int batchTestId, int maxMarks, ArrayList<StudentMarks> marks, boolean sendNotifToStudent, HashSet<Integer> selectedStudentIds);

        /**
         * Gates both the edit-marks option and the upload button; when it returns false those
         * clicks do nothing.
         */
        boolean canEditMarks();

        /**
         * The fragment passes null for testSections when sections are switched off.
         */
        void submitSectionMarks(int batchTestId, ArrayList<TestSections> testSections, int maxMarks);
    }

    /**
     * Injected in bindViews during onCreateView, attached to this view there and detached in
     * onDestroy.
     */
    @Inject
    TestPresenter<TestPerformanceView> presenter;
    @BindView(R.id.tv_test_name)
    TextView tv_test_name;
    @BindView(R.id.tv_assignee_name)
    TextView tv_assignee_name;
    @BindView(R.id.tv_test_time)
    TextView tv_test_time;
    @BindView(R.id.tv_test_date)
    TextView tv_test_date;
    @BindView(R.id.ll_online_label)
    LinearLayout ll_online_label;
    @BindView(R.id.ll_offline_label)
    LinearLayout ll_offline_label;
    @BindView(R.id.common_layout_footer)
    View common_layout_footer;
    @BindView(R.id.et_total_marks)
    EditText et_total_marks;
    @BindView(R.id.rv_students_marks)
    RecyclerView rv_students_marks;
    @BindView(R.id.b_upload_marks)
    Button b_upload_marks;
    @BindView(R.id.ll_student_list)
    LinearLayout ll_student_list;
    @BindView(R.id.tv_edit_max_marks)
    TextView tv_edit_max_marks;
    @BindView(R.id.iv_edit_marks)
    ImageView iv_edit_marks;
    @BindView(R.id.cb_enable_sections)
    CheckBox cb_enable_sections;
    @BindView(R.id.tv_no_sections)
    TextView tv_no_sections;
    @BindView(R.id.ll_sections_enabled)
    View ll_sections_enabled;
    @BindView(R.id.rv_sections)
    RecyclerView rv_sections;
    @BindView(R.id.ll_add_section)
    View ll_add_section;
    @BindView(R.id.layout_rv_students)
    View layout_rv_students;
    @BindView(R.id.layout_rv_sections)
    View layout_rv_sections;
    @BindView(R.id.ll_sections_header)
    View ll_sections_header;

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers that call it rely on the
     * fragment being attached.
     */
    private EditMarksListener listener;
    /**
     * Created in setupAdapters with a maximum of 0.0; setUp sets the real maximum when the stats
     * already have one.
     */
    private StudentMarkAdapter marksAdapter;
    private TestBaseModel testModel;
    private SectionsAdapter sectionsAdapter;
    /**
     * The stats passed to newInstance; they decide the starting mode and the counts shown in the
     * overview sheet.
     */
    private BatchStats batchStats;

    /**
     * The bundle keys written here must match the ones setUp reads back.
     */
    public static EditTestMarksFragment newInstance(TestBaseModel testModel,
                                                    BatchStats stats) {
        EditTestMarksFragment fragment = new EditTestMarksFragment();
        Bundle b = new Bundle();
        b.putParcelable("param_test", testModel);
        b.putParcelable("PARAM_TEST_STATS", stats);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void setUp(View view) {

        // Arguments exist only when the fragment was built through newInstance.
        testModel = getArguments().getParcelable("param_test");
        presenter.setTestModel(testModel);

        batchStats = getArguments().getParcelable("PARAM_TEST_STATS");

        // Adapters must exist before updateViewState runs, because it calls sectionsAdapter in
        // every branch.
        setupAdapters();
        populateTestInfo();
        // A maximum of zero means marks were never set, so the screen opens in plain setup mode
        // with a default of 100. Two blank sections are added up front, so ticking the sections
        // checkbox later shows two rows instead of adding more.
        if (batchStats.getMaxMarks() == 0) {
            updateViewState(false, false);
            et_total_marks.setText(String.valueOf(100));
            sectionsAdapter.addSection();
            sectionsAdapter.addSection();
        } else {
            // The int cast drops any fraction, so a stored maximum of 99.5 is shown as 99.
            et_total_marks.setText(String.valueOf((int) batchStats.getMaxMarks()));
            marksAdapter.setMaxMarks(batchStats.getMaxMarks());
            // A null or empty section list means the test has no sections.
            if (batchStats.getTestSections() == null || batchStats.getTestSections().size() < 1) {
                marksAdapter.setSectionsEnabled(false);
            } else {
                marksAdapter.setSectionsEnabled(true);
            }
            updateViewState(true, true);
        }


        // Registered after the starting state is applied, so setting up the views in setUp never
        // triggers it.
        cb_enable_sections.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling keeps the screen in setup mode and only switches between section entry
                // and a single maximum-marks field.
                updateViewState(false, b);
                // Blank sections are added only when none exist, so unticking and re-ticking keeps
                // sections the user already entered.
                if (b && sectionsAdapter.getItemCount() < 1) {
                    sectionsAdapter.addSection();
                    sectionsAdapter.addSection();
                }
            }
        });

    }

    /**
     * Fills the header from the presenter's test model. An online test of either CMS type shows a
     * start to end range, any other online test shows only its end time, and an offline test shows
     * its start time. The date and footer are always hidden.
     */
    private void populateTestInfo() {
        tv_test_name.setText(presenter.getTestModel().getTestName());
        tv_assignee_name.setText(getString(R.string.by_person, presenter.getTestModel().getTutorName()));
        tv_test_date.setVisibility(View.GONE);

        if (presenter.getTestModel().getTestType() == AppConstants.TestType.Online.getValue()) { // Online Test
            if (presenter.getTestModel().getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue() || presenter.getTestModel().getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue()) {
                tv_test_time.setText(String.format(Locale.getDefault(), "%s - %s", presenter.formatTime(presenter.getTestModel().getStartTime()), presenter.formatTime(presenter.getTestModel().getEndTime())));
            } else {
                tv_test_time.setText(getString(R.string.label_ends_at_xs, presenter.formatTime(presenter.getTestModel().getEndTime())));
            }

            ll_online_label.setVisibility(View.VISIBLE);
            ll_offline_label.setVisibility(View.GONE);
        } else { // Offline Test
            tv_test_time.setText(getString(R.string.label_starts_at_xs, presenter.formatTime(presenter.getTestModel().getStartTime())));
            ll_offline_label.setVisibility(View.VISIBLE);
            ll_online_label.setVisibility(View.GONE);
        }
        common_layout_footer.setVisibility(View.GONE);
    }

    private void setupAdapters() {
        // Starts from the students already inside batchStats; further pages are appended through
        // onBatchStatsFetched.
        marksAdapter = new StudentMarkAdapter(getActivity(), batchStats.getStudents(), 0.0, EditTestMarksFragment.this, true, false);
        rv_students_marks.setHasFixedSize(true);
        rv_students_marks.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_students_marks.setAdapter(marksAdapter);
        // Requests student stats with the first argument true; the scroll listener asks for later
        // pages with false.
        presenter.fetchBatchStats(true, testModel.getBatchTestId(), null, true);
        // A null section list is replaced with an empty one so the adapter always has a list to
        // grow.
        sectionsAdapter = new SectionsAdapter(requireContext(), batchStats.getTestSections() == null ? new ArrayList<TestSections>() : batchStats.getTestSections(),
                true, false, this);
        rv_sections.setAdapter(sectionsAdapter);
        rv_sections.setLayoutManager(new LinearLayoutManager(requireContext()));

        rv_students_marks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                try {
                    // Load the next page once the list is scrolled to the bottom
                    if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The isLoading and hasMoreItems checks stop duplicate requests while a
                        // page is loading and stop requests after the last page.
                        if (!presenter.isLoading() && presenter.hasMoreItems()) {
                            presenter.fetchBatchStats(false, testModel.getBatchTestId(), null, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onBatchStatsFetched(BatchStats stats, boolean isEndList) {
        // An empty page is ignored, so its isEndList value never reaches the adapter.
        if (!stats.getStudents().isEmpty()) {
            marksAdapter.addStudents(stats.getStudents(), isEndList);
        }
    }


    @OnClick(R.id.b_upload_marks)
    public void onEditMarksDoneClicked() {
        if (listener.canEditMarks()) {
            // The visibility of the student list is the only mode flag used here. Hidden means
            // setup mode, where max marks or sections are submitted. Visible means marks entry,
            // which opens the overview sheet.
            if (isStudentListHidden()) {
                if (TextUtils.isEmpty(et_total_marks.getText())) {
                    showToast(R.string.max_marks_cannot_be_empty_exclamation);
                    return;
                }

                // A total of 0 is rejected, so the maximum must be a positive whole number.
                if (Integer.parseInt(et_total_marks.getText().toString()) == 0) {
                    showToast(R.string.max_marks_should_be_greater_than_zero);
                    return;
                }

                if (cb_enable_sections.isChecked()) {
                    // In section mode the total field is disabled and kept equal to the sum of
                    // section marks by onSectionMarksChanged, so both values agree.
                    if (sectionsAdapter.areSectionsValid()) {
                        listener.submitSectionMarks(presenter.getTestModel().getBatchTestId(), sectionsAdapter.getSections(), Integer.parseInt(et_total_marks.getText().toString()));
                    } else {
                        Toast.makeText(requireContext(), R.string.enter_name_marks_of_all_sections, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    listener.submitSectionMarks(presenter.getTestModel().getBatchTestId(), null, Integer.parseInt(et_total_marks.getText().toString()));
                }
            } else {
                showOfflineMarksDialog();
            }
        }
    }

    /**
     * Reuses the attendance overview bottom sheet for tests by hiding its topic rows and
     * relabelling its counts as students present and absent.
     */
    private void showOfflineMarksDialog() {
        AppConstants.logEvent(getContext(), "Offline test marks update");
        final BottomSheetDialog dialog = new BottomSheetDialog(requireContext());

        View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet_attendance_overview, null);

        TextView tv_date = sheetView.findViewById(R.id.tv_bottom_sheet_date);
        TextView tv_overview_title = sheetView.findViewById(R.id.tv_overview_title);
        CheckBox cb_send_sms = sheetView.findViewById(co.valmera.app.R.id.cb_send_sms);
        TextView tv_num_present = sheetView.findViewById(R.id.tv_num_present);
        TextView tv_num_absent = sheetView.findViewById(R.id.tv_num_absent);

        TextView tv_subtitle_label1 = sheetView.findViewById(R.id.tv_subtitle_label1);
        TextView tv_subtitle_label2 = sheetView.findViewById(R.id.tv_subtitle_label2);

        LinearLayout ll_topic_covered_main = (LinearLayout) sheetView.findViewById(R.id.ll_topic_covered_main);
        ll_topic_covered_main.setVisibility(View.GONE);

        tv_overview_title.setText(R.string.test_overview);
        tv_subtitle_label1.setText(R.string.students_present);
        tv_subtitle_label2.setText(R.string.student_absent);

        TextView tv_bottom_sheet_topic = sheetView.findViewById(R.id.tv_bottom_sheet_topic);
        tv_bottom_sheet_topic.setVisibility(View.GONE);

        int numPresent, numAbsent;

        // With no recorded appearances, absent students are counted from the adapter's marks and
        // present is the total minus that count. For example, 30 students with 4 marked absent
        // gives 26 present and 4 absent.
        if (batchStats.getAppearedStudents() == 0) {
            int tempNumAbsent = 0;
            for (StudentMarks studentMark : marksAdapter.getStudentMarks()) {
                if (studentMark.getIsPresent() == AppConstants.YesNo.NO.getValue()) {
                    tempNumAbsent++;
                }
            }
            numPresent = batchStats.getTotalStudents() - tempNumAbsent;
            numAbsent = tempNumAbsent;
        } else {
            // Students who already appeared plus those newly marked present
            numPresent = batchStats.getAppearedStudents() + marksAdapter.getNewPresentCount();
            // Absent is derived from the present count. For example, 20 appeared plus 3 newly
            // present out of 30 gives 23 present and 7 absent.
            numAbsent = batchStats.getTotalStudents() - numPresent;
        }


        Button btn_save = sheetView.findViewById(R.id.btn_bottom_sheet_save);

        // Shows the current device date, not the test's date.
        SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.DISPLAY_DATE_FORMAT, Locale.getDefault());
        tv_date.setText(sdf.format(Calendar.getInstance().getTime()));
        tv_num_present.setText(String.valueOf(numPresent));
        tv_num_absent.setText(String.valueOf(numAbsent));

        btn_save.setText(R.string.upload_marks);

        // Saving passes the sheet's SMS checkbox to onOfflineMarksConfirmed, which submits and
        // closes the sheet.
        btn_save.setOnClickListener((v) -> onOfflineMarksConfirmed(cb_send_sms, dialog, v));

        ImageView iv_close = sheetView.findViewById(co.valmera.app.R.id.iv_close);

        dialog.setContentView(sheetView);
        dialog.show();

        iv_close.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Re-reads the maximum from the text field, which is disabled while the student list is shown.
     * The SMS checkbox decides sendNotifToStudent.
     */
    private void onOfflineMarksConfirmed(CheckBox cb_send_sms, BottomSheetDialog dialog, View v) {
        listener.submitOfflineMarks(presenter.getTestModel().getBatchTestId(), Integer.parseInt(et_total_marks.getText().toString()),
                marksAdapter.getStudentMarks(), cb_send_sms.isChecked(), marksAdapter.getSelectedStudentIds());
        dialog.dismiss();
    }

    /**
     * Returns to setup mode. Section entry is chosen from the stats' isSectionsEnabled flag, not
     * from the current section list.
     */
    @OnClick(R.id.ll_edit_marks)
    public void onEditMarksOptionClicked() {
        if (listener.canEditMarks()) {
            AppConstants.logEvent(getContext(), "Offline test score update");
            // If the checkbox was unticked, updateViewState ticks it. That fires the checkbox
            // listener, which applies the same state again.
            updateViewState(false, batchStats.getIsSectionsEnabled() == AppConstants.YesNo.YES.getValue());
        }

    }

    @Override
    public void onStatsFetchError() {
        showToast(R.string.error_fetching_stats_try_again);
    }

    /**
     * The following TestPerformanceView callbacks are not used by this screen and do nothing.
     */
    @Override
    public void onStudentTestStatsFetched(StudentTestStatsv2 test) {
        // NA
    }

    @Override
    public void onListEndReached(boolean isEndList) {
        // NA
    }

    @Override
    public void onStudentMarksFetched(StudentMarks studentMark, boolean isEndList) {
        // NA
    }

    @Override
    public void onTestLinkFetched(TestLinkModel.TestLink testLink, TestBaseModel model) {
        // NA
    }

    @Override
    public void onRequestCompleted() {
        // NA
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_edit_marks, container, false);
        bindViews(view);
        return view;
    }

    /**
     * ButterKnife binds the views before injection and presenter attach, so the views exist before
     * any presenter callback can reach them.
     */
    private void bindViews(View view) {
        setUnBinder(ButterKnife.bind(this, view));
        getFragmentComponent().inject(this);
        presenter.attachView(this);
        initViewGroup((ViewGroup) view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EditMarksListener, otherwise attaching fails with an exception.
        if (context instanceof EditMarksListener) {
            listener = (EditMarksListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the activity.
        this.listener = null;
    }

    @Override
    public void onDestroy() {
        // The presenter is injected only in onCreateView, so it is null if the view was never
        // created.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }


    @OnClick(R.id.ll_add_section)
    public void onAddSectionClicked() {
        // The adapter is null until setUp has run.
        if (sectionsAdapter != null) {
            sectionsAdapter.addSection();
        }
    }

    /**
     * Rebuilds the total as the sum of section maximums, with null counted as zero. For example,
     * sections of 40, null and 30 give 70.
     */
    @Override
    public void onSectionMarksChanged() {
        int maxMarks = 0;
        for (TestSections ts : sectionsAdapter.getSections()) {
            if (ts.getMaxMarks() != null) {
                maxMarks += ts.getMaxMarks();
            }
        }
        et_total_marks.setText(String.valueOf(maxMarks));
    }


    /**
     * Applies one of three layouts. When the marks list is shown, the maximum is read-only,
     * sections appear read-only with a header only if any exist, students are visible and the
     * button reads upload; isSectionEnabled is ignored. In section setup, sections are editable
     * and can be added, and the total is locked. In plain setup, only the total is editable. Both
     * setup layouts hide the students and label the button done.
     */
    private void updateViewState(boolean isMarksListShown, boolean isSectionEnabled) {
        if (isMarksListShown) {
            et_total_marks.setEnabled(false);
            tv_edit_max_marks.setVisibility(View.VISIBLE);
            iv_edit_marks.setVisibility(View.VISIBLE);
            cb_enable_sections.setVisibility(View.GONE);
            tv_no_sections.setVisibility(View.GONE);
            layout_rv_sections.setVisibility(View.VISIBLE);
            if (sectionsAdapter.getItemCount() > 0) {
                ll_sections_header.setVisibility(View.VISIBLE);
            } else {
                ll_sections_header.setVisibility(View.GONE);
            }
            ll_add_section.setVisibility(View.GONE);
            ll_student_list.setVisibility(View.VISIBLE);
            layout_rv_students.setVisibility(View.VISIBLE);
            sectionsAdapter.setEditable(false);
            b_upload_marks.setText(R.string.upload_marks);
        } else {
            if (isSectionEnabled) {
                et_total_marks.setEnabled(false);
                cb_enable_sections.setChecked(true);
                tv_no_sections.setVisibility(View.GONE);
                layout_rv_sections.setVisibility(View.VISIBLE);
                ll_sections_header.setVisibility(View.VISIBLE);
                ll_add_section.setVisibility(View.VISIBLE);
                tv_edit_max_marks.setVisibility(View.GONE);
                iv_edit_marks.setVisibility(View.GONE);
                cb_enable_sections.setVisibility(View.VISIBLE);
                ll_student_list.setVisibility(View.GONE);
                layout_rv_students.setVisibility(View.GONE);
                sectionsAdapter.setEditable(true);
                b_upload_marks.setText(R.string.done);
            } else {
                et_total_marks.setEnabled(true);
                tv_edit_max_marks.setVisibility(View.GONE);
                iv_edit_marks.setVisibility(View.GONE);
                cb_enable_sections.setVisibility(View.VISIBLE);
                tv_no_sections.setVisibility(View.VISIBLE);
                layout_rv_sections.setVisibility(View.GONE);
                ll_sections_header.setVisibility(View.VISIBLE);
                ll_add_section.setVisibility(View.GONE);
                ll_student_list.setVisibility(View.GONE);
                layout_rv_students.setVisibility(View.GONE);
                sectionsAdapter.setEditable(false);
                b_upload_marks.setText(R.string.done);
            }
        }
    }

    /**
     * The upload click uses this visibility as its only signal for which mode is active.
     */
    private boolean isStudentListHidden() {
        return ll_student_list.getVisibility() == View.GONE;
    }
}
