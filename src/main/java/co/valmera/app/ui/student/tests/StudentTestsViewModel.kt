package co.valmera.app.ui.student.tests

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.testdetails.TestsApi

/** A student's (a parent's child's) tests in a batch, and a test's leaderboard. */
class StudentTestsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val testsLiveData = MutableLiveData<Resource<List<TestBaseModel>>>()
    val leaderboardLiveData = MutableLiveData<Resource<List<StudentMarks>>>()

    private val api: TestsApi get() = dataManager.api(TestsApi::class.java)

    fun fetchTests(batchCode: String?) {
        api.studentTests(dataManager.bearer(), batchCode).map { it.data.orEmpty() }.into(testsLiveData)
    }

    fun fetchLeaderboard(batchTestId: Int, limit: Int) {
        api.leaderboard(dataManager.bearer(), batchTestId, limit).map { it.data.orEmpty() }.into(leaderboardLiveData)
    }
}
