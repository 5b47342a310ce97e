/*
 * Shows a tutor the results of one batch test and lets them edit the test, upload marks or delete
 * it. onCreate checks that the launching intent carries the test, the batch, the co-owner settings
 * and the ongoing flag, then injects the presenter and asks it for the test's stats. onStatsLoaded
 * keeps those stats and puts either TestStatsFragment or EditTestMarksFragment in the frame
 * layout, chosen by test type and by whether any student appeared. The fragments call back through
 * StatsListener and EditMarksListener to submit marks or ask for a refresh, and every successful
 * upload fetches stats again. The edit and delete menu actions must pass canEditMarks (premium
 * check) and then canEditTest (owner or co-owner permission).
 */
package co.valmera.app.ui.tutor.testdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment;
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;

import co.valmera.app.data.analytics.events.AnalyticsTracker;
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment;
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback;
import co.valmera.app.ui.screens.tests.TestDetailsPresenter;
import co.valmera.app.ui.screens.tests.TestDetailsView;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils;
import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

/**
 * Acts as the presenter's TestDetailsView and as the listener for both child fragments, so the
 * fragments reach the presenter only through this activity's forwarding methods.
 */
public class TestPerformanceActivity extends BaseActivity implements TestDetailsView, TestStatsFragment.StatsListener, EditTestMarksFragment.EditMarksListener {

    /**
     * Filled by getActivityComponent().inject in injectDependencies, so it is null before that
     * call and must not be used earlier in onCreate.
     */
    public @Inject TestDetailsPresenter<TestDetailsView> presenter;

    /**
     * Comes from the "param_test" extra with its three time fields passed through formatTestTime;
     * openEditTest and updateTestTime change it later.
     */
    public TestBaseModel test;
    public BatchBaseModel batch;
    /**
     * Stays null until the first onStatsLoaded call; openEditTest reads it without a null check,
     * so the menu edit path does nothing until it is set.
     */
    public BatchStats batchStats;
    /**
     * Built once by showDeleteDialog during loadTestDetails; the delete menu item and
     * onTestDeleted both rely on it already existing.
     */
    public ConfirmDialogFragment deleteDialog;
    /**
     * Overwritten with a new transaction each time a fragment is shown, so it only ever holds the
     * latest one.
     */
    public FragmentTransaction fragmentTransaction;
    public BatchCoownerSettings coownerSettings;
    /**
     * Read from "param_is_ongoing"; the default of true never applies because onCreate rejects
     * intents that lack this extra.
     */
    public boolean isOngoing;

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Initial Functions////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_batch);

        // All four extras are required. If any is missing the screen shows an error toast and
        // closes before it touches the presenter or the test fields.
        if (getIntent() == null || getIntent().getParcelableExtra("param_test") == null || getIntent().getParcelableExtra("param_batch_details") == null
                || getIntent().getParcelableExtra("param_coowner_settings") == null || !getIntent().hasExtra("param_is_ongoing")) {
            showToast(R.string.error_showing_stats_exclamation_try_again);
            finish();
            return;
        }

        this.test = getIntent().getParcelableExtra("param_test");
        // Each time string is rewritten in place on the parcelled test object before any fragment
        // or the edit screen receives it.
        this.test.setStartTime(formatTestTime(test.getStartTime()));
        this.test.setEndTime(formatTestTime(test.getEndTime()));
        this.test.setResultTime(formatTestTime(test.getResultTime()));
        this.batch = getIntent().getParcelableExtra("param_batch_details");
        this.coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
        this.isOngoing = getIntent().getBooleanExtra("param_is_ongoing", true);

        // Injection runs after the extras are read and before loadTestDetails, because
        // loadTestDetails calls the presenter.
        injectDependencies();

        loadTestDetails();
    }

    public final void injectDependencies() {
        getActivityComponent().inject(this);
        // ButterKnife binding here needs the layout set by setContentView in onCreate, which runs
        // before this method.
        setUnBinder(ButterKnife.bind(this));
        // Attaching the view must follow injection, since the presenter field is empty until
        // inject returns.
        presenter.onAttach(this);
    }

    public final void setupToolbar() {
        Toolbar toolbar = findViewById(co.valmera.app.R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.test_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Order matters: the delete dialog has to exist before any menu tap, and the stats request
     * starts loading the fragment content. The result of canEditMarks is ignored; it is called for
     * its side effect of showing the upgrade sheet or the premium-expired message right away.
     */
    public final void loadTestDetails() {
        setupToolbar();
        showDeleteDialog();
        presenter.fetchTestStats(test.getBatchTestId(), null, true);
        canEditMarks();
    }
    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Initial Functions////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Menu Code////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch handled here returns true, even when a permission check fails, so the
        // framework never processes those items again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_edit) {
            // For practice tests an analytics event is sent first, named by whether the stats say
            // the test is still editable. Example: getIsEditable() equal to YES gives
            // "batch_dpp_edit_click"; any other value gives "batch_dpp_after_attempt_edit_click".
            // openEditTest then applies canEditTest itself.
            if (canEditMarks() && batchStats != null) {
                if(test.getTestType() == AppConstants.TestType.Practice.getValue()) {
                    if(batchStats.getIsEditable() == AppConstants.YesNo.YES.getValue()) {
                        sendBatchEvent("batch_dpp_edit_click", batch);
                    } else {
                        sendBatchEvent("batch_dpp_after_attempt_edit_click", batch);
                    }
                }
                openEditTest();
            }
            return true;
        } else if (item.getItemId() == R.id.option_delete) {
            // Delete needs both checks: a premium-blocked tutor gets the upgrade prompt from
            // canEditMarks, while a co-owner without test permission gets the faculty access
            // error.
            if (canEditMarks()) {
                if (canEditTest()) {
                    deleteDialog.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
                } else {
                    showError(R.string.faculty_access_error);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly instead of using the default back handling.
        finish();
    }
    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Menu Code////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Delete Logic/////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Creates the confirmation dialog used to delete this test
     */
    public final void showDeleteDialog() {
        deleteDialog = ConfirmDialogFragment.newInstance(getString(R.string.cancel), getString(R.string.delete_test), getString(R.string.are_you_sure_you_want_to_delete_this_test), null);
        deleteDialog.setListener(new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Deletion runs through the presenter, and the screen closes only when the
                // presenter later calls onTestDeleted.
                presenter.deleteTest(test.getBatchTestId(), test.getBatchCode());
                deleteDialog.dismiss();
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
            }
        });
    }

    @Override
    public void onTestDeleted() {
        // Hide dialog, show message and close screen
        deleteDialog.dismiss();
        showToast(R.string.test_deletion_successful_exclamation);
        // Gives the caller a distinct result code so it can tell a deletion apart from a normal
        // close.
        finishWithDeleteResult();
    }

    @Override
    public void trackTestDelete() {
        AnalyticsManager.getInstance().trackActivity(this);
        AppConstants.log("Test Delete");
    }

    public final void finishWithDeleteResult() {
        Intent intent = new Intent();
        setResult(4544, intent);
        finish();
    }
    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Delete Logic/////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Upload Marks Stuff///////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    public final void showEditMarksFragment(BatchStats batchStats) {
        // Builds the marks-editing fragment from the current test and the given stats and places
        // it under R.id.frame_layout with EditTestMarksFragment.TAG through the chained
        // transaction calls.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        EditTestMarksFragment editTestMarksFragment = EditTestMarksFragment.newInstance(test, batchStats);
        fragmentTransaction.replace(R.id.frame_layout, editTestMarksFragment, EditTestMarksFragment.TAG).addToBackStack(EditTestMarksFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void trackOfflineMarksEdit() {
        AnalyticsManager.getInstance().trackActivity(this);
        AppConstants.log("Edit Offline Test Marks");
    }

    @Override
    public void trackOfflineMarksUpload() {
        AnalyticsManager.getInstance().trackActivity(this);
        AppConstants.log("Upload Offline Test Marks");
    }

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Upload Marks Stuff///////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Stats Logic//////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public BatchStats getBatchStats() {
        // Returns null until stats first load, so the fragments reading it through StatsListener
        // must handle that case.
        return batchStats;
    }

    public final void showStatsFragment(BatchStats batchStats, boolean online) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment is built from the test and the online flag only; the batchStats argument is
        // not passed into newInstance.
        TestStatsFragment testStatsFragment = TestStatsFragment.newInstance(null, test, online);
        fragmentTransaction.replace(R.id.frame_layout, testStatsFragment, TestStatsFragment.TAG).addToBackStack(TestStatsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onRefreshRequested() {
        presenter.fetchTestStats(test.getBatchTestId(), null, true);
    }

    @Override
    public void onStatsLoaded(BatchStats batchStats) {
        this.batchStats = batchStats;
        // Online and practice tests always end in the stats fragment, online only if someone
        // appeared. Other test types show stats once anyone has appeared and otherwise open marks
        // entry. Example: an offline test with 0 appeared students opens EditTestMarksFragment,
        // while an online test with 5 appeared opens TestStatsFragment with online set to true.
        if (this.test.getTestType() == AppConstants.TestType.Online.getValue() || this.test.getTestType() == AppConstants.TestType.Practice.getValue()) {
            // Online and practice tests only show stats
            if (this.batchStats.getAppearedStudents() > 0) {
                showStatsFragment(this.batchStats, true);
            } else {
                showStatsFragment(null, false);
            }
        } else {
            if (this.batchStats.getAppearedStudents() > 0) {
                showStatsFragment(this.batchStats, false);
            } else {
                showEditMarksFragment(this.batchStats);
            }
        }
    }

    @Override
    public void submitOfflineMarks(int batchId, int batchTestId, ArrayList<StudentMarks> marks, boolean isAll, HashSet<Integer> unselectedIds) {
        // Passes the fragment's marks and selection through unchanged; onMarksUploaded handles
        // success by re-fetching stats.
        presenter.uploadOfflineMarks(batchId, batchTestId, marks, isAll, unselectedIds);
    }

    @Override
    public void submitSectionMarks(int testMarkId, ArrayList<TestSections> testSections, int
            batchTestId) {
        presenter.uploadSectionMarks(testMarkId, testSections, batchTestId);
    }

    @Override
    public void onStatsError() {
        showToast(R.string.error_fetching_stats_try_again);
        finish();
    }

    @Override
    public boolean canEditTest() {
        // The batch owner may always edit. Anyone else needs the co-owner settings to grant test
        // permission with the YES value.
        return presenter.isBatchOwner(batch.getOwnerId()) || coownerSettings.getTestPermission() == AppConstants.YesNo.YES.getValue();
    }

    @Override
    public boolean canEditMarks() {
        // Only tutors whose batch owner has premium status NO are blocked. The owner then sees the
        // upgrade sheet and a co-owner sees a message, and both get false. Non-tutors and premium
        // batches always get true.
        if(presenter.isTutor() && batch.getOwnerPremiumStatus() == AppConstants.YesNo.NO.getValue()) {
            if(presenter.isBatchOwner(batch.getOwnerId())) {
                new UpgradeProTutorFragment().show(getSupportFragmentManager(), UpgradeProTutorFragment.TAG);
                return false;
            } else {
                showMessage(R.string.premium_expired_purchase_again, false);
                return false;
            }
        }
        return true;
    }

    @Override
    public void refreshTestDetails() {
        // Same request as onRefreshRequested; the visible fragment changes only when the new stats
        // reach onStatsLoaded.
        presenter.fetchTestStats(test.getBatchTestId(), null, true);
    }

    @Override
    public void openEditMarks() {
        showEditMarksFragment(batchStats);
    }

    @Override
    public void onMarksUploaded(boolean isOnline) {
        // The flag only decides whether the log and analytics label is "Upload marks SMS" or
        // "Upload marks NON SMS".
        if (isOnline) {
            AppConstants.log("Upload marks SMS");
            AppConstants.trackEvent(TestPerformanceActivity.this, "Upload marks SMS");
        } else {
            AppConstants.log("Upload marks NON SMS");
            AppConstants.trackEvent(TestPerformanceActivity.this, "Upload marks NON SMS");
        }

        showToast(R.string.marks_uploaded_successfully_exclamation);
        // Re-fetching stats lets onStatsLoaded switch from marks entry to the stats view once the
        // appeared count rises above zero.
        presenter.fetchTestStats(test.getBatchTestId(), null, true);
    }

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Stats Logic//////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Edit Test Logic//////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    public final void openEditTest() {
        if(canEditTest()) {
            // Copies the student selection from the stats onto the test before the test is
            // parcelled, so UpdateTestActivity gets it inside "param_test" as well as in the
            // separate ID list extras.
            applyStatsSelection(batchStats, test);

            Intent intent = new Intent(this, UpdateTestActivity.class);
            intent.putExtra("param_batch_details", batch);
            intent.putExtra("param_test", test);
            intent.putExtra("param_students_in_test", batchStats.getTotalStudents());
            intent.putIntegerArrayListExtra("param_selected_student_ids", batchStats.getSelectedStudentsIds());
            intent.putIntegerArrayListExtra("param_unselected_student_ids", batchStats.getUnselectedStudentsIds());
            intent.putExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", batchStats.getIsEditable());

            //set test optional details
            if (batchStats.getTestDetails() != null && batchStats.getTestDetails().getMarks() != null) {
                intent.putExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", batchStats.getTestDetails().getNumberOfQuestions());
                intent.putExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", batchStats.getTestDetails().getMarks().getPositive());
                intent.putExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", batchStats.getTestDetails().getMarks().getNegative());
                intent.putExtra(UpdateTestActivity.EXTRA_PRACTICE_TEST_BATCH_ID, batchStats.getTestDetails().getBatchId());
                intent.putExtra(UpdateTestActivity.EXTRA_PRACTICE_TEST_ID, batchStats.getTestDetails().getTestId());
                if(batchStats.getTestDetails().getPracticeTestUrls() != null) {
                    intent.putParcelableArrayListExtra(UpdateTestActivity.EXTRA_PRACTICE_TEST_ATTACHMENT_URLS, batchStats.getTestDetails().getPracticeTestUrls());
                }
            }


            // The request code must match the check in onActivityResult, or the returned test time
            // is ignored.
            startActivityForResult(intent, 1016);
        } else {
            showError(R.string.faculty_access_error);
        }
    }

    public final void applyStatsSelection(BatchStats batchStats, TestBaseModel test) {
        test.setIsAllSelected(batchStats.getIsAllSelected());
        test.setSelectedIds(batchStats.getSelectedStudentsIds());
        test.setUnselectedIds(batchStats.getUnselectedStudentsIds());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result code pair is handled: the new time goes into the local test
        // and the activity then closes.
        if (requestCode == 1016 && resultCode == 5022) {
            updateTestTime(data.getStringExtra("param_test_time"));
            finish();
        }
    }

    public final void updateTestTime(String time) {
        // Converts the returned time from the display format into the ISO-style pattern used in
        // onCreate. Offline tests store it as the start time and all other types as the end time.
        time = DateUtils.INSTANCE.convertTime(time, DateUtils.INSTANCE.getDisplayFormat(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (test.getTestType() == AppConstants.TestType.Offline.getValue()) {
            test.setStartTime(time);
        } else {
            test.setEndTime(time);
        }
    }

    public final String formatTestTime(String testTime) {
        // Uses the same pattern for input and output, so the string is re-formatted without
        // changing its layout.
        return DateUtils.INSTANCE.formatTime(testTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    public final void sendBatchEvent(String eventName, BatchBaseModel batch) {
        // Any failure while building or sending the event is logged and swallowed, so analytics
        // cannot stop the edit action that follows.
        try {
            HashMap<String, Object> eventProp = new HashMap<>();
            eventProp.put("batch_id", batch.getBatchId());
            eventProp.put("batch_name", batch.getName());
            // tutor_id is added only for tutors; other users send just batch_id and batch_name.
            if(presenter.isTutor()) {
                eventProp.put("tutor_id", presenter.getDataManager().getTutorId());
            }

            AnalyticsTracker.Companion.sendEvent(eventName, eventProp, this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Edit Test Logic//////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

}
