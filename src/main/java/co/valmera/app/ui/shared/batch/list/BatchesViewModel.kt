package co.valmera.app.ui.shared.batch.list

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus

/** The signed-in user's batches as the backend lists them for his role. */
class BatchesViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val batchesLiveData = MutableLiveData<Resource<List<HomeBatch>>>()

    private val api: HomeListsApi get() = dataManager.api(HomeListsApi::class.java)

    fun isTutor(): Boolean = dataManager.userType == "TUTOR"

    /** A call already under way is not repeated. */
    fun fetchBatches() {
        if (batchesLiveData.value?.status == ResourceStatus.LOADING) return
        api.batches(dataManager.bearer()).map { it.data.orEmpty() }.into(batchesLiveData)
    }
}
