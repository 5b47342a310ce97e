package co.valmera.app.ui.student.tests.performance;

import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.student.TestLinkModel;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.data.model.tests.student.StudentTestStatsv2;

/** A test's results as TestPresenter reports them; a screen answers the calls it makes. */
public interface TestPerformanceView {

    default void showLoading() {
    }

    default void hideLoading() {
    }

    void showErrorMessage(String message);

    /** A page of a batch test's marks; isEndList when it was the last page. */
    default void onBatchStatsFetched(BatchStats stats, boolean isEndList) {
    }

    default void onStatsFetchError() {
    }

    default void onStudentTestStatsFetched(StudentTestStatsv2 test) {
    }

    default void onListEndReached(boolean isEndList) {
    }

    default void onStudentMarksFetched(StudentMarks studentMark, boolean isEndList) {
    }

    default void onTestLinkFetched(TestLinkModel.TestLink testLink, TestBaseModel model) {
    }

    default void onRequestCompleted() {
    }

    /** A student's own result in a test (StudentTestPerformanceActivity). */
    default void showStats(StudentTestStatsv2 stats) {
    }

    default void showBatchStats(BatchStats batchStats, boolean showWarning) {
    }

    default void showAbsentState(boolean allowOfflineTestShareability) {
    }

    /** The link to take a test again at. */
    default void openTest(TestLinkModel.TestLink link, TestBaseModel test) {
    }

    default void goBack() {
    }

    default void onNoData() {
    }

    default void hideContent() {
    }
}
