/*
 * Edits an existing test that arrives through the Intent, moving the user through a chain of
 * fragments and sending the changes to the presenter. onCreate reads the batch, the test, the
 * student id lists and the practice-test extras, injects the presenter, and then populateTestData
 * parses the stored times by test type and shows the test-type screen. onTestLoaded, called
 * through the UpdateTestView interface, either submits a non-editable practice test, opens the
 * question-paper screen, or opens the timings screen. The fragment listener callbacks fill in the
 * Calendar and marks fields. onTimingsSaved then sends a timed test to presenter.updateTest, while
 * uploadAndSubmit uploads local attachments through AttachmentUploadDialog before calling
 * presenter.updatePracticeTest.
 */
package co.valmera.app.ui.tutor.testdetails.testupdate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment;
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment;

import co.valmera.app.ui.common.attachment.AttachmentUploadDialog;
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog;
import co.valmera.app.ui.tutor.createtest.practice.PracticeTestQuestionPaperFragment;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestPresenter;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestView;
import co.valmera.app.utils.AnalyticsManager;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.DateUtils;
import co.valmera.app.utils.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

public class UpdateTestActivity extends BaseActivity implements UpdateTestView,
        TestTimingsFragment.TestTimingsListener, TestTypeFragment.TestTypeListener,
        PracticeTestQuestionPaperFragment.QuestionPaperListener {
    /**
     * Intent key for the practice-test attachment list read in onCreate. The three keys are static
     * but not final, so they can be reassigned at runtime.
     */
    public static String EXTRA_PRACTICE_TEST_ATTACHMENT_URLS = "PARAM_PRACTICE_TEST_ATTACHMENT_URLS";
    public static String EXTRA_PRACTICE_TEST_BATCH_ID = "PARAM_PRACTICE_TEST_BATCH_ID";
    public static String EXTRA_PRACTICE_TEST_ID = "PARAM_PRACTICE_TEST_ID";
    /**
     * Filled from the Intent in onCreate, where getParcelableArrayListExtra yields null if the
     * extra is absent, and replaced through setAttachments. The null case is handled in
     * getPendingFilePaths.
     */
    public ArrayList<Attachment> attachments;

    public BatchBaseModel batchDetails;

    public int batchId;

    public double correctMarks;

    public Calendar endTime;

    @Inject
    public UpdateTestPresenter<UpdateTestView> presenter;

    /**
     * onCreate overwrites this default with the PARAM_IS_PRACTICE_TEST_EDITABLE extra.
     * onTestLoaded compares it with NO to decide whether to skip the question-paper screen.
     */
    public int practiceTestEditable = AppConstants.YesNo.YES.getValue();

    public FragmentTransaction fragmentTransaction;

    public double incorrectMarks;

    public Calendar resultTime;

    public long numberOfAttempts;

    public int studentsInTest;

    public double skippedMarks;

    public Calendar startTime;

    public Calendar testDate;

    public int testId;

    public Calendar testTime;

    public TestBaseModel test;

    public int totalQuestions;

    /**
     * These static forwarders let the anonymous upload and dialog listeners reach the activity's
     * instance methods and its attachments field.
     */
    public static int countUploadFailures(UpdateTestActivity activity, ArrayList list) {
        return activity.countFailedUploads(list);
    }

    public static void showUploadFailure(UpdateTestActivity activity, int failedCount, boolean allFailed) {
        activity.showUploadFailureDialog(failedCount, allFailed);
    }

    public static ArrayList getAttachments(UpdateTestActivity activity) {
        return activity.attachments;
    }

    public static void submitAttachments(UpdateTestActivity activity, ArrayList list) {
        activity.submitTest(list);
    }

    public static void retryUpload(UpdateTestActivity activity) {
        activity.uploadPendingFiles();
    }

    /**
     * Returns the local paths of attachments that have no URL yet, meaning they are not uploaded.
     * The list is empty when attachments is null, and an empty list sends callers straight to
     * submission.
     */
    public final ArrayList<String> getPendingFilePaths() {
        ArrayList<String> arrayList = new ArrayList<>();
        if (attachments != null) {
            arrayList.addAll(getLocalPathsWithoutUrl(attachments));
        }
        return arrayList;
    }

    /**
     * Stops at the first existing file that fails ErrorLogger.isFileSizeValid. Paths with no file
     * on disk are skipped rather than rejected, and an empty list yields TRUE.
     */
    public final Boolean areFileSizesValid(ArrayList<String> arrayList) {
        for (String path : arrayList) {
            File file = new File(path);
            if (file.exists() && !ErrorLogger.isFileSizeValid(file)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public void onTimingsSaved() {
        // The CMS online types take separate start, end and result Calendars. Every other type
        // merges a date Calendar with a time-of-day Calendar into a single timestamp.
        int testType = test.getTestType();
        String str;
        String startText = null;
        AppConstants.TestType online = AppConstants.TestType.Online;
        if (testType == online.getValue() && (test.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue() || test.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue())) {
            // Calendar.getTime().getTime() gives epoch milliseconds for formatMillis. startTime
            // and endTime must already be set, either by populateTestData or by the timing
            // listeners.
            test.setStartTime(DateUtils.INSTANCE.formatMillis(startTime.getTime().getTime()));
            test.setEndTime(DateUtils.INSTANCE.formatMillis(endTime.getTime().getTime()));
            // The result time is kept only when result checking is on and a time was chosen.
            // Otherwise it is cleared, so a test that was switched off from result checking loses
            // its old result time.
            if (test.getResultCheck() == AppConstants.YesNo.YES.getValue() && resultTime != null) {
                test.setResultTime(DateUtils.INSTANCE.formatMillis(resultTime.getTime().getTime()));
            } else {
                test.setResultTime(null);
            }
            str = test.getEndTime();
            test.setNumberOfAttempts(numberOfAttempts);
            startText = test.getStartTime();
        } else {
            // Combine the chosen date with the chosen time of day
            testDate.set(Calendar.HOUR_OF_DAY, testTime.get(Calendar.HOUR_OF_DAY));
            testDate.set(Calendar.MINUTE, testTime.get(Calendar.MINUTE));
            str = DateUtils.INSTANCE.formatMillis(testDate.getTime().getTime());
            // The merged time becomes the end time for online tests and the start time for all
            // others. In this branch startText stays null when it is passed to the presenter.
            if (test.getTestType() == online.getValue()) {
                test.setEndTime(str);
            } else {
                test.setStartTime(str);
            }
        }
        presenter.updateTest(test, str, startText);
    }

    @Override
    public void setCorrectMarks(double d) {
        correctMarks = d;
    }

    public final void showUploadFailureDialog(int failedCount, boolean allFailed) {
        // If every file failed, a generic message is shown. Otherwise the count is put in front of
        // the string, so 2 failures read as "2" followed by the x_files_failed_to_upload text.
        String message = allFailed ? getString(co.valmera.app.R.string.selected_files_failed_to_upload)
                : failedCount + getString(co.valmera.app.R.string.x_files_failed_to_upload);
        ConfirmDialog confirmDialog = new ConfirmDialog(this, 3, co.valmera.app.R.drawable.ic_error, getString(co.valmera.app.R.string.failed_to_upload), message, getString(co.valmera.app.R.string.try_again_caps), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onNegativeClick(int which) {
            }

            @Override
            public void onPositiveClick(int which) {
                // The positive "try again" button retries through uploadPendingFiles, and the
                // negative button only dismisses the dialog.
                UpdateTestActivity.retryUpload(UpdateTestActivity.this);
            }
        }, true, getString(co.valmera.app.R.string.dismiss), true);
        confirmDialog.show();
    }

    /**
     * Counts the attachments whose status is UPLOAD_FAILED and passes every attachment, failed or
     * not, to the question-paper fragment so it can update its list. This relies on that fragment
     * being attached under its tag, as it is after showQuestionPaperFragment.
     */
    public final int countFailedUploads(ArrayList<Attachment> arrayList) {
        int i = 0;
        for (Attachment attachment : arrayList) {
            if (attachment.getIsUploaded() == AppConstants.AttachmentUploadStatus.UPLOAD_FAILED.getValue()) {
                i++;
            }
            ((PracticeTestQuestionPaperFragment) getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment")).updateAttachment(attachment);
        }
        return i;
    }

    public final ArrayList<String> getLocalPathsWithoutUrl(ArrayList<Attachment> arrayList) {
        ArrayList<String> localPaths = new ArrayList<>();
        for (Attachment attachment : arrayList) {
            // An attachment whose URL is blank after trimming is still pending, so its local path
            // is collected for upload.
            if (TextUtils.isEmpty(attachment.getUrl().trim())) {
                localPaths.add(attachment.getLocalPath());
            }
        }
        return localPaths;
    }

    public final void submitTest(ArrayList<Attachment> arrayList) {
        // Sends the given list together with the marks, question count and ids gathered in
        // onCreate and from the presenter's setters.
        presenter.updatePracticeTest(arrayList, test, correctMarks, incorrectMarks, skippedMarks, totalQuestions, test.getBatchTestId(), testId, batchId);
    }

    /**
     * Retry path from the failure dialog. It recomputes the pending paths and, unlike
     * uploadAndSubmit, skips the size check and always reports failures as partial. If nothing is
     * left to upload, it submits at once.
     */
    public final void uploadPendingFiles() {
        getPendingFilePaths();
        ArrayList<String> pendingFilePaths = getPendingFilePaths();
        if (pendingFilePaths.size() > 0) {
            new AttachmentUploadDialog(this, pendingFilePaths, presenter.getDataManager(), new AttachmentUploadDialog.AttachmentUploadListener() {
                @Override
                public void onUploadCancelled() {
                    UpdateTestActivity.this.showToast(co.valmera.app.R.string.attachment_upload_cancelled);
                }

                @Override
                public void onUploadComplete(ArrayList<Attachment> arrayList) {
                    int failedCount = UpdateTestActivity.countUploadFailures(UpdateTestActivity.this, arrayList);
                    if (failedCount > 0) {
                        UpdateTestActivity.showUploadFailure(UpdateTestActivity.this, failedCount, false);
                        return;
                    }
                    UpdateTestActivity activity = UpdateTestActivity.this;
                    UpdateTestActivity.submitAttachments(activity, UpdateTestActivity.getAttachments(activity));
                }
            }, false).show();
        } else {
            submitTest(attachments);
        }
    }

    @Override
    public void finishWithTestTime(String str) {
        test.getTestType();
        AppConstants.TestType.Offline.getValue();
        Intent intent = new Intent();
        intent.putExtra("param_test_time", str);
        setResult(5022, intent);
        finish();
    }

    public final void showQuestionPaperFragment() {
        // The tag given here is the one that countFailedUploads and onActivityResult use to find
        // this fragment, so both must change together. The screen is also added to the back stack.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        PracticeTestQuestionPaperFragment fragment = PracticeTestQuestionPaperFragment.newInstance(batchDetails, test, Boolean.TRUE, practiceTestEditable, attachments, correctMarks, incorrectMarks, totalQuestions);
        FragmentTransaction transaction = fragmentTransaction;
        transaction.replace(co.valmera.app.R.id.frame_layout, fragment, "PracticeTestQuestionPaperFragment").addToBackStack("PracticeTestQuestionPaperFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onEndTimeChanged(Calendar calendar) {
        endTime = calendar;
    }

    public final void showTestTimingsFragment() {
        // Passes in every Calendar field, so the timings screen opens with the values that
        // populateTestData parsed or the listeners last set.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        TestTimingsFragment testTimingsFragment = TestTimingsFragment.newInstance(batchDetails, test, testDate, testTime, startTime, endTime, resultTime, Boolean.TRUE);
        FragmentTransaction transaction = fragmentTransaction;
        transaction.replace(co.valmera.app.R.id.frame_layout, testTimingsFragment, TestTimingsFragment.TAG).addToBackStack(TestTimingsFragment.TAG);
        fragmentTransaction.commit();
    }

    /**
     * The type screen is the first screen and is not added to the back stack, unlike the two
     * screens that follow it.
     */
    public final void showTestTypeFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FragmentTransaction transaction = fragmentTransaction;
        transaction.replace(co.valmera.app.R.id.frame_layout, TestTypeFragment.newInstance(test, null, batchDetails, true, studentsInTest), TestTypeFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onDateChanged(Calendar calendar) {
        testDate = calendar;
    }

    /**
     * The order matters: the views are bound, the presenter is injected, and only then can
     * onAttach be called on it.
     */
    public final void injectDependencies() {
        setUnBinder(ButterKnife.bind(this));
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void setToolbarTitle(String str) {
        Toolbar toolbar = (Toolbar) findViewById(co.valmera.app.R.id.toolbar);
        toolbar.setNavigationIcon(co.valmera.app.R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(str);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Parses the stored ISO-style UTC strings into Calendars by test type. CMS online tests need
     * start, end and result times, other online tests use the end time, and offline tests use the
     * start time. Practice tests parse no times.
     */
    public final void populateTestData() {
        setToolbarTitle(getString(co.valmera.app.R.string.edit_test));
        if (test.getTestType() == AppConstants.TestType.Online.getValue()) {
            if (test.getOnlineTestType() == AppConstants.OnlineTestType.CLP_CMS.getValue() || test.getOnlineTestType() == AppConstants.OnlineTestType.TB_CMS.getValue()) {
                startTime = DateUtils.INSTANCE.parseDate(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                endTime = DateUtils.INSTANCE.parseDate(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                resultTime = DateUtils.INSTANCE.parseDate(test.getResultTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            } else {
                testTime = DateUtils.INSTANCE.parseDate(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // testDate and testTime start as the same Calendar object, so merging them in
                // onTimingsSaved works on that one object until a listener replaces either field.
                testDate = testTime;
            }
        } else if (test.getTestType() == AppConstants.TestType.Offline.getValue()) {
            testTime = DateUtils.INSTANCE.parseDate(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            testDate = testTime;
        }
        showTestTypeFragment();
    }

    @Override
    public void setIncorrectMarks(double d) {
        incorrectMarks = d;
    }

    @Override
    public void setTotalQuestions(int value) {
        totalQuestions = value;
    }

    @Override
    public void onResultTimeChanged(Calendar calendar) {
        resultTime = calendar;
    }

    @Override
    public void uploadAndSubmit() {
        // Collects the pending local files. If there are none, it submits the current attachments
        // directly.
        new ArrayList<>();
        ArrayList<String> arrayList = getPendingFilePaths();
        if (arrayList.size() > 0) {
            // An oversized or undersized file stops the whole submission with a toast, and nothing
            // is uploaded.
            if (areFileSizesValid(arrayList)) {
                // The count is captured so the callback can tell a total failure from a partial
                // one: with 3 files, 3 failures give the all-failed message, while 1 failure gives
                // a message that starts with "1".
                final int fileCount = arrayList.size();
                new AttachmentUploadDialog(this, arrayList, presenter.getDataManager(), new AttachmentUploadDialog.AttachmentUploadListener() {
                    @Override
                    public void onUploadCancelled() {
                        UpdateTestActivity.this.showToast(co.valmera.app.R.string.attachment_upload_cancelled);
                    }

                    @Override
                    public void onUploadComplete(ArrayList<Attachment> arrayList) {
                        int failedCount = UpdateTestActivity.countUploadFailures(UpdateTestActivity.this, arrayList);
                        if (failedCount > 0) {
                            if (failedCount == fileCount) {
                                UpdateTestActivity.showUploadFailure(UpdateTestActivity.this, failedCount, true);
                            } else {
                                UpdateTestActivity.showUploadFailure(UpdateTestActivity.this, failedCount, false);
                            }
                        } else {
                            UpdateTestActivity activity = UpdateTestActivity.this;
                            // With no failures, the activity's current attachments list is
                            // submitted, not the list handed to the callback.
                            UpdateTestActivity.submitAttachments(activity, UpdateTestActivity.getAttachments(activity));
                        }
                    }
                }, false).show();
            } else {
                showToast(co.valmera.app.R.string.file_should_be_1kb_40mb);
            }

        } else {
            presenter.updatePracticeTest(attachments, test, correctMarks, incorrectMarks, skippedMarks, totalQuestions, test.getBatchTestId(), testId, batchId);
        }
    }

    @Override
    public void openCmsUrl(String str) {
        // The request code 101 is matched in onActivityResult to detect when the CMS page asks to
        // return to test listing.
        startActivityForResult(new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", str), 101);
    }

    @Override
    public void onBatchSelected(BatchBaseModel batchBaseModel) {
    }

    @Override
    public void onBatchesLoaded(ArrayList<BatchBaseModel> arrayList) {
    }

    @Override
    public void setAttachments(ArrayList<Attachment> arrayList) {
        attachments = arrayList;
    }

    @Override
    public void logScreenView() {
        AnalyticsManager.getInstance().trackScreen(this);
        AppConstants.setScreenName("Test Update");
    }

    /**
     * This callback stores its value in testTime, the time of day that onTimingsSaved merges into
     * testDate. onTimeChanged stores into startTime instead.
     */
    @Override
    public void onStartTimeChanged(Calendar calendar) {
        testTime = calendar;
    }

    @Override
    public void onRemindSmsChanged(boolean enabled) {
        // Maps the toggle to 1 or 0 for the test's result SMS flag.
        if (enabled) {
            test.setResultSMS(1);
        } else {
            test.setResultSMS(0);
        }
    }

    @Override
    public void onStudentCountChanged(int value) {
    }

    @Override
    public void onNumberOfAttemptsChanged(long attempts) {
        numberOfAttempts = attempts;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded to the question-paper fragment, if it is attached, so its own
        // pickers receive their data.
        PracticeTestQuestionPaperFragment questionPaperFragment = (PracticeTestQuestionPaperFragment) getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment");
        if (questionPaperFragment != null) {
            questionPaperFragment.onActivityResult(requestCode, resultCode, intent);
        }
        // When the CMS screen returns a state equal to TEST_LISTING_SCREEN, the activity ends with
        // result 5022 and an empty Intent.
        if (requestCode == 101 && intent != null && intent.getStringExtra("PARAM_TEST_STATE").equals(AppConstants.TestScreen.TEST_LISTING_SCREEN.getValue())) {
            setResult(5022, new Intent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(co.valmera.app.R.layout.activity_create_batch);
        ArrayList<Integer> selectedStudentIds = getIntent().getIntegerArrayListExtra("param_selected_student_ids");
        ArrayList<Integer> unselectedStudentIds = getIntent().getIntegerArrayListExtra("param_unselected_student_ids");
        // Defaults to -1 when the caller did not send a student count. The value is passed to
        // TestTypeFragment.
        studentsInTest = getIntent().getIntExtra("param_students_in_test", -1);
        // The batch, the test and both id lists are required. Without any of them the activity
        // shows an error toast and closes before any field is used.
        if (getIntent() == null || getIntent().getParcelableExtra("param_batch_details") == null || getIntent().getParcelableExtra("param_test") == null || selectedStudentIds == null || unselectedStudentIds == null) {
            showToast(co.valmera.app.R.string.error_updating_test_try_again);
            finish();
            return;
        }
        this.batchDetails = (BatchBaseModel) getIntent().getParcelableExtra("param_batch_details");
        this.test = (TestBaseModel) getIntent().getParcelableExtra("param_test");
        this.test.setUnselectedIds(unselectedStudentIds);
        this.test.setSelectedIds(selectedStudentIds);
        this.numberOfAttempts = this.test.getNumberOfAttempts();
        this.practiceTestEditable = getIntent().getIntExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", 1);
        this.attachments = getIntent().getParcelableArrayListExtra(EXTRA_PRACTICE_TEST_ATTACHMENT_URLS);
        // The marks are read as float extras and widened to double, defaulting to -1.0 when
        // absent. The key spellings must match the sender exactly.
        this.correctMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", -1.0f);
        this.incorrectMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", -1.0f);
        this.totalQuestions = getIntent().getIntExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", 0);
        this.batchId = getIntent().getIntExtra(EXTRA_PRACTICE_TEST_BATCH_ID, 0);
        this.testId = getIntent().getIntExtra(EXTRA_PRACTICE_TEST_ID, 0);
        // The fields above must be set before these two calls, because populateTestData reads test
        // and the fragments it opens receive these values.
        injectDependencies();
        populateTestData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow closes the activity, just as onBackPressed does.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onTimeChanged(Calendar calendar) {
        startTime = calendar;
    }

    @Override
    public void setSkippedMarks(double d) {
        skippedMarks = d;
    }

    @Override
    public void onTestLoaded(TestBaseModel testBaseModel) {
        // The presenter's copy of the test replaces the one from the Intent before the next screen
        // is chosen.
        test = testBaseModel;
        if (testBaseModel.getTestType() == AppConstants.TestType.Practice.getValue()) {
            // A practice test that cannot be edited is submitted at once with null attachments. An
            // editable one goes to the question-paper screen. All other types go to the timings
            // screen.
            if (practiceTestEditable == AppConstants.YesNo.NO.getValue()) {
                presenter.updatePracticeTest(null, testBaseModel, correctMarks, incorrectMarks, skippedMarks, totalQuestions, testBaseModel.getBatchTestId(), testId, batchId);
                return;
            } else {
                showQuestionPaperFragment();
                setToolbarTitle(getString(co.valmera.app.R.string.upload_que_paper));
                return;
            }
        }
        setToolbarTitle(getString(co.valmera.app.R.string.edit_test_timings));
        showTestTimingsFragment();
    }

    @Override
    public void onSendSmsChanged(boolean enabled) {
        test.setSendSMS(enabled);
    }

    @Override
    public void onResultCheckChanged(int i) {
        // The stored result-check flag decides in onTimingsSaved whether resultTime is kept or
        // cleared.
        test.setResultCheck(i);
    }
}
