/*
 * Loads one batch and its students with two requests and publishes the combined result through
 * detailsLiveData.
 */
package co.valmera.app.ui.tutor.batchdetails

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import io.reactivex.Single

/** Fetches one of the tutor's batches with its students. */
class BatchDetailsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val detailsLiveData = MutableLiveData<Resource<BatchDetails>>()

    private val api: BatchDetailsApi get() = dataManager.api(BatchDetailsApi::class.java)

    fun fetchDetails(batchCode: String?) {
        // zip waits for both answers. A batch with no data falls back to a BatchInfo holding only
        // the code, and missing students become an empty list. If either request fails, the whole
        // load fails.
        Single.zip(
            api.batch(dataManager.bearer(), batchCode).map { it.data ?: BatchInfo(batchCode) },
            api.students(dataManager.bearer(), batchCode).map { it.data.orEmpty() }
        ) { batch, students -> BatchDetails(batch, students) }.into(detailsLiveData)
    }
}
