/*
 * Makes the subject picker's network calls for fee structures and for new courses and subjects,
 * and reports the outcome to an attached SelectView. Every call goes through run, which subscribes
 * on the io scheduler and observes on the ui one. It shows loading, then hides it and either
 * passes the answer on or shows the RetrofitException message. Results reach the screen only while
 * a view is attached. onDetach disposes the calls still running and drops the view.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads fee structures and creates courses and subjects for the picker. */
class SelectPresenter<V : SelectView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var subjectKey = "courseId"

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    fun getUserId(): String? = dataManager.userId

    /** The key the id a new subject belongs to is sent under. */
    fun setSubjectKey(key: String) {
        subjectKey = key
    }

    fun fetchFeeStructures(userId: String?) {
        // A missing data field is passed on as an empty list, so the view always gets a list.
        run(api().feeStructures(dataManager.bearer())) { view?.onFeeStructuresLoaded(it.data ?: ArrayList()) }
    }

    fun createCourse(name: String, categoryId: Int) {
        // The view hears of the click before the request is made.
        view?.onCourseCreateClicked()
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("categoryId", categoryId)
        }
        // If the answer has no data, loading is hidden but onItemAdded is not called.
        run(api().create(dataManager.bearer(), "courses", body)) { it.data?.let { item -> view?.onItemAdded(item) } }
    }

    fun createSubject(name: String, addOptionId: Int, batchId: Int, courseId: Int) {
        view?.onCreateSubjectClicked()
        val body = JsonObject().apply {
            addProperty("name", name)
            // A courseId of -1 means there is none, so the key is left out.
            if (courseId != -1) addProperty("courseId", courseId)
            addProperty(subjectKey, addOptionId)
            addProperty("batchId", batchId)
        }
        run(api().create(dataManager.bearer(), "subjects", body)) { it.data?.let { item -> view?.onItemAdded(item) } }
    }

    /** There is no learn-more page to open here yet. */
    fun openLearnMore(url: String?) {
    }

    private fun api(): SelectApi = dataManager.api(SelectApi::class.java)

    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit) {
        // Loading is shown before subscribing. Both the success path and the error path hide it
        // again.
        view?.showLoading()
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    onSuccess(it)
                }, {
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }
}
