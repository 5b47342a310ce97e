/*
 * Holds one LiveData of the tutor's counts, filled by a single HomeListsApi call that is skipped
 * while one is already loading.
 */
package co.valmera.app.ui.tutor.home.dashboard

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import co.valmera.app.ui.shared.batch.list.TutorDashboard

/** The signed-in tutor's counts. */
class DashboardViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val dashboardLiveData = MutableLiveData<Resource<TutorDashboard>>()

    /** A call already under way is not repeated. */
    fun fetchDashboard() {
        if (dashboardLiveData.value?.status == ResourceStatus.LOADING) return
        // A null data becomes a default TutorDashboard, so observers still receive a non-null
        // success.
        dataManager.api(HomeListsApi::class.java).tutorDashboard(dataManager.bearer())
            .map { it.data ?: TutorDashboard() }.into(dashboardLiveData)
    }
}
