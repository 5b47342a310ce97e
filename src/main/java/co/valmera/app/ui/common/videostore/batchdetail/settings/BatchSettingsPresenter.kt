/*
 * Deletes one batch for the attached settings view and reports back through a single view method:
 * null once the delete succeeds, otherwise the error text to show. The view is held only between
 * onAttach and onDetach, and onDetach disposes every request still running, so deleteBatch belongs
 * between the two.
 */
package co.valmera.app.ui.common.videostore.batchdetail.settings

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.store.course.CourseApi
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Deletes a tutor's batch. */
class BatchSettingsPresenter<V : BatchSettingsView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    /** Done, the view closes; a refusal (not the tutor's batch, no such batch) is shown. */
    fun deleteBatch(batchCode: String) {
        // The request runs on the io scheduler and answers on the ui scheduler. On failure the
        // server's error message is preferred over the throwable's own message.
        compositeDisposable.add(
            dataManager.api(CourseApi::class.java).deleteBatch(dataManager.bearer(), batchCode)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.showMessageOrFinish(null) }, { view?.showMessageOrFinish(RetrofitException.from(it).errorMessage ?: it.message) })
        )
    }
}
