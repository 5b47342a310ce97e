/*
 * Wraps TestsApi calls for a batch's test list and a test's leaderboard. Each posts a Resource to
 * its own public LiveData, with a null data list turned into an empty one. It also decides from
 * the stored user type whether the viewer is a tutor. For a tutor it builds the intent to a test's
 * performance screen.
 */
package co.valmera.app.ui.student.tests

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.testdetails.TestsApi

/** A batch's tests for its student (a parent's child) or tutor, and a test's leaderboard. */
class StudentTestsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    /**
     * BatchTestsActivity observes this; a null value means nothing has been fetched yet, and the
     * activity checks for that to fetch only once.
     */
    val testsLiveData = MutableLiveData<Resource<List<TestBaseModel>>>()
    val leaderboardLiveData = MutableLiveData<Resource<List<StudentMarks>>>()

    /**
     * This is a getter, so each use asks dataManager for the API again.
     */
    private val api: TestsApi get() = dataManager.api(TestsApi::class.java)

    fun fetchTests(batchCode: String?) {
        api.studentTests(dataManager.bearer(), batchCode).map { it.data.orEmpty() }.into(testsLiveData)
    }

    /**
     * Exact, case-sensitive match; any other type, or null, counts as not a tutor.
     */
    fun isTutor(): Boolean = dataManager.getUserType() == "TUTOR"

    /** The tutor's marks and stats screen for a test of his batch. */
    fun tutorIntent(context: Context, test: TestBaseModel, batch: BatchBaseModel): Intent = Intent(context, TestPerformanceActivity::class.java)
        .putExtra("param_test", test).putExtra("param_is_ongoing", false).putExtra("param_coowner_settings", BatchCoownerSettings())
        .putExtra("param_batch_details", batch.apply { ownerId = dataManager.getTutorId(); ownerPremiumStatus = dataManager.getPremiumFlag() })

    /**
     * batchTestId and limit go to the server as given, and the rows are posted in the order it
     * returns them.
     */
    fun fetchLeaderboard(batchTestId: Int, limit: Int) {
        api.leaderboard(dataManager.bearer(), batchTestId, limit).map { it.data.orEmpty() }.into(leaderboardLiveData)
    }
}
