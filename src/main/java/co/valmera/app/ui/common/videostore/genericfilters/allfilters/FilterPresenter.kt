/*
 * Keeps the paging state for one filter type: the last page loaded (0 before any), whether the
 * server has more, whether a request is running, and the last search text. Each fetch either
 * restarts at page one or asks for the page after the last. The view gets the options together
 * with the reset flag.
 */
package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.videostore.StoreApi
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/**
 * Loads one filter type's options a page at a time. A new search text (null keeps the last one)
 * or a refresh starts again from page one.
 */
class FilterPresenter<V : FilterView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var page = 0
    private var loading = false
    private var more = true
    private var search: String? = null
    private var call: Disposable? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    fun isLoading() = loading

    fun hasMore() = more

    fun fetchFilters(refresh: Boolean, query: String?, typeId: Int) {
        // A reset happens on refresh, before any page has loaded, or on a new non-null query. For
        // example, with page 2 loaded, a null query asks for page 3, while query "ab" after "a"
        // asks for page 1.
        val reset = refresh || page == 0 || (query != null && query != search)
        if (query != null) search = query
        // Only a reset gets past a running request or an exhausted list. The running request is
        // then disposed, so its late page is never shown.
        if (!reset && (loading || !more)) return
        call?.dispose()
        val next = if (reset) 1 else page + 1
        loading = true
        view?.showRefreshing()
        call = dataManager.api(StoreApi::class.java)
            .filterOptions(dataManager.bearer(), typeId, next, search?.trim()?.takeIf { it.isNotEmpty() })
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                loading = false
                page = next
                more = it.data?.hasMore == true
                view?.hideRefreshing()
                view?.showFilters(reset, it.data?.options ?: ArrayList())
            }, {
                // On failure the page and more flag stay as they were, so the next plain fetch
                // asks for the same page again.
                loading = false
                view?.hideRefreshing()
                view?.showErrorMessage(RetrofitException.from(it).errorMessage)
            })
        compositeDisposable.add(call!!)
    }
}
