/*
 * Loads the recommendation filters on request, and the candidate recipients a page at a time. The
 * page number, a more flag and a loading flag are kept here between calls. The screen can read
 * both flags and set the loading flag itself. Errors from either call reach the view through
 * error.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendApi
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/** Loads the students and batches a course can be recommended to, a page at a time, and their filters. */
class ReceiptPresenter<V : ReceiptView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var loading = false
    private var more = true
    private var page = 0
    private var call: Disposable? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMoreItems() = more

    fun fetchFilters() {
        compositeDisposable.add(
            dataManager.api(RecommendApi::class.java).filters(dataManager.bearer())
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.onFiltersLoaded(it) }, { error(it) })
        )
    }

    /** Page one when refreshing (a running request is dropped), else the next page. */
    fun fetchRecommendUsers(refresh: Boolean, courseId: Int, query: String?, filters: HashMap<String, String>) {
        // A refresh disposes the running page request, whose callbacks then never run, and always
        // goes ahead. Otherwise the call is skipped while a request is loading or when no page is
        // left.
        if (refresh) call?.dispose() else if (loading || !more) return
        // With page 2 loaded, a plain call asks for page 3 and a refresh asks for page 1. Before
        // any load the page is 0, so even a plain call asks for page 1.
        val next = if (refresh) 1 else page + 1
        loading = true
        view?.showSwipeRefresh()
        // Blank or whitespace-only search text is sent as null, and the filters go as extra query
        // parameters.
        call = dataManager.api(RecommendApi::class.java)
            .users(dataManager.bearer(), courseId, next, query?.trim()?.takeIf { it.isNotEmpty() }, filters)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                page = next
                more = it.data?.hasMore == true
                view?.hideSwipeRefresh()
                view?.showStudents(refresh, it.data)
                loading = false
            }, {
                // On failure the page and more flag stay as they were, so the next plain call
                // retries the same page.
                loading = false
                view?.hideSwipeRefresh()
                error(it)
            })
        compositeDisposable.add(call!!)
    }

    private fun error(throwable: Throwable) {
        view?.showError(RetrofitException.from(throwable).errorMessage ?: "")
    }
}
