/*
 * Sends a tutor's new batch to TutorBatchesApi and hands the created batch to the attached view.
 * For a copy, setDuplicate and setDuplicateBatchCode must be called before createBatch, since the
 * body reads both when it is built. Loading is shown for the call, which runs on io and answers on
 * the main thread.
 */
package co.valmera.app.ui.screens.createbatch

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.tutor.batchdetails.TutorBatchesApi
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/** Creates a tutor's batch, new or as a copy of another one with the students picked from it. */
class MvpPresenter<V : CreateBatchView> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var duplicate = false
    private var duplicateBatchCode: String? = null

    fun onAttach(view: V) {
        this.view = view
        // Runs on every attach, so a view attached again is tracked again.
        view.trackScreenOpened()
    }

    fun onDetach() {
        disposables.clear()
        view = null
    }

    fun getDataManager(): DataManager = dataManager

    /**
     * True only when the stored user type's name maps to TUTOR.
     */
    fun isTutor(): Boolean = AppConstants.UserType.fromName(dataManager.userType) == AppConstants.UserType.TUTOR

    fun setDuplicate(duplicate: Boolean) {
        this.duplicate = duplicate
    }

    /** The batch a copy is made from; null for a new batch. */
    fun setDuplicateBatchCode(batchCode: String?) {
        duplicateBatchCode = batchCode
    }

    /** students: those of the copied batch to take into the new one; null for none. */
    fun createBatch(batch: BatchBaseModel, students: ArrayList<StudentBaseModel>?) {
        val body = JsonObject().apply {
            // A null name or subject is sent as JSON null.
            addProperty("name", batch.name?.trim())
            addProperty("subject", batch.subject?.trim())
            // Only with duplicate on; a null code is then sent as JSON null.
            if (duplicate) addProperty("sourceBatchCode", duplicateBatchCode)
            // Always present: an empty array when students is null or empty.
            add("studentIds", JsonArray().also { ids -> students?.forEach { ids.add(it.id) } })
        }
        view?.showLoading()
        disposables.add(
            dataManager.api(TutorBatchesApi::class.java).createBatch(dataManager.bearer(), body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.hideLoading()
                    // Falls back to the batch passed in when the reply has no data; this path
                    // always passes false for fromTutorStudentScreen.
                    view?.onBatchCreated(it.data ?: batch, false)
                }, {
                    view?.hideLoading()
                    // A failure goes through ResourceError.of for the localized message shown.
                    view?.showErrorMessage(ResourceError.of(it).localizedMessage)
                })
        )
    }
}
