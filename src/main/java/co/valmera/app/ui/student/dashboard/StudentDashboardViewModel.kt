/*
 * Keeps the dashboard counts as a Resource in one LiveData that the fragment observes.
 * fetchDashboard requests them with the bearer token and uses an empty StudentDashboard when the
 * response has no data.
 */
package co.valmera.app.ui.student.dashboard

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import co.valmera.app.ui.shared.batch.list.StudentDashboard

/** The signed-in student's counts, or the parent's child's. */
class StudentDashboardViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val dashboardLiveData = MutableLiveData<Resource<StudentDashboard>>()

    /** A call already under way is not repeated. */
    fun fetchDashboard() {
        // While the current value is LOADING, a repeat tap or tab switch returns here without
        // starting a second request.
        if (dashboardLiveData.value?.status == ResourceStatus.LOADING) return
        dataManager.api(HomeListsApi::class.java).studentDashboard(dataManager.bearer())
            .map { it.data ?: StudentDashboard() }.into(dashboardLiveData)
    }
}
