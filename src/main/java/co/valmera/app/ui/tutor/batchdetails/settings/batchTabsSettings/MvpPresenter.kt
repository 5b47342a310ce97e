/*
 * Wraps the batch tabs API for the tabs settings screen. onAttach hands it a view.
 * fetchTabsSettings and updateTabsSettings each run one request on the io scheduler and deliver
 * its result to that view on the main thread. onDetach cancels any request still running and drops
 * the view.
 */
package co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.tutor.batchdetails.TutorBatchesApi
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/** Loads a batch's tabs and saves their new order and switches. */
class MvpPresenter<V : TabsOrderView> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null
    /**
     * Holds every request in flight, so that onDetach can cancel them all at once.
     */
    private val disposables = CompositeDisposable()

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        // clear, not dispose, so the presenter can be attached again and its later requests still
        // run.
        disposables.clear()
        view = null
    }

    private fun api() = dataManager.api(TutorBatchesApi::class.java)

    fun fetchTabsSettings(batchCode: String) {
        disposables.add(
            api().batchTabs(dataManager.bearer(), batchCode)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view?.onTabsSettingsLoaded(it) }, { view?.showErrorMessage(ResourceError.of(it).localizedMessage) })
        )
    }

    /** request holds "tabsColl": the changed tabs with their "id", "order" and "isActive". */
    fun updateTabsSettings(request: JsonObject, batchCode: String) {
        // This changes the caller's JsonObject: the batch code is added to it before sending, and
        // a reused request carries the latest code.
        request.addProperty("batchCode", batchCode)
        disposables.add(
            api().updateBatchTabs(dataManager.bearer(), request)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view?.onSaveSuccess() }, { view?.showErrorMessage(ResourceError.of(it).localizedMessage) })
        )
    }
}
