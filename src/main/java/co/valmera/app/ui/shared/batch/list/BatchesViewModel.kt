package co.valmera.app.ui.shared.batch.list

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import com.google.gson.JsonObject

/** The signed-in user's batches as the backend lists them for his role, and a tutor's new batch. */
class BatchesViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val batchesLiveData = MutableLiveData<Resource<List<HomeBatch>>>()
    val createLiveData = MutableLiveData<Resource<HomeBatch>>()

    private val api: HomeListsApi get() = dataManager.api(HomeListsApi::class.java)

    fun isTutor(): Boolean = dataManager.userType == "TUTOR"

    /** A call already under way is not repeated. */
    fun fetchBatches() {
        if (batchesLiveData.value?.status == ResourceStatus.LOADING) return
        api.batches(dataManager.bearer()).map { it.data.orEmpty() }.into(batchesLiveData)
    }

    /** On success the list is fetched again. */
    fun createBatch(name: String, subject: String) {
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("subject", subject)
        }
        api.createBatch(dataManager.bearer(), body).map { it.data ?: HomeBatch() }.into(createLiveData) { fetchBatches() }
    }
}
