/*
 * Loads a tutor's batch listing page by page and reports each result to the attached view.
 * fetchBatches starts a request on the io scheduler, and onBatches or onError handle its answer on
 * the ui scheduler. The paging fields are shared between those steps: page, loadedCount, loading
 * and hasMore. attachView has to be called first, because while view is null every view call is
 * skipped and results go nowhere. Each request is kept in request and in compositeDisposable, so a
 * refresh can drop it.
 */
package co.valmera.app.ui.tutor.home.batcheslist

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/** Fetches a tutor's batches, all or archived (type 1), a page at a time, by search and sort. */
class BatchesPresenter<V : BatchesView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var page = 0
    /**
     * Rows received since the last refresh; onBatches compares it with the server's count to set
     * hasMore.
     */
    private var loadedCount = 0
    private var loading = false
    private var hasMore = true
    private var request: Disposable? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun isLoading(): Boolean = loading

    fun hasMorePages(): Boolean = hasMore

    /**
     * A refresh fetches the first page again and drops a page still on its way, so the latest
     * search wins; otherwise the next page is fetched, unless one is loading or none is left.
     */
    fun fetchBatches(isRefresh: Boolean, search: String, sortBy: String, type: Int) {
        if (isRefresh) {
            // CompositeDisposable.remove also disposes the call, so a stale page never reaches
            // onBatches and is never appended to the refreshed list.
            request?.let { compositeDisposable.remove(it) }
            page = 0
            loadedCount = 0
            hasMore = true
            // Shows the spinner only when the pull to refresh is not already showing its own.
            if (view?.isNotRefreshing() == true) view?.showRefreshLoading()
        } else if (loading || !hasMore) {
            return
        }
        loading = true
        // After a refresh page is 0, so this asks for page 1.
        val nextPage = page + 1
        val call = dataManager.api(BatchesApi::class.java)
            .batches(dataManager.bearer(), nextPage, PAGE_SIZE, search, sortBy, type == 1)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ answer -> onBatches(answer, nextPage, type, isRefresh) }, { error -> onError(error) })
        request = call
        compositeDisposable.add(call)
    }

    private fun onBatches(answer: BatchesListingModel, fetchedPage: Int, type: Int, isRefresh: Boolean) {
        loading = false
        page = fetchedPage
        // A null data is treated as an empty page with zero counts, so hasMore becomes false.
        val batches = answer.data ?: BatchesListingModel.TotalBatchesNew(emptyList(), 0, 0)
        val received = batches.batchList.orEmpty().size
        loadedCount += received
        // Type 1 is compared with the archived count, other types with the total count. With 45
        // batches, pages 1 and 2 bring loadedCount to 40, which is still under 45. Page 3 brings 5
        // more, and 45 < 45 is false, so paging stops.
        val total = (if (type == 1) batches.archivedBatchesCount else batches.totalBatchesCount) ?: 0
        // received > 0 also stops paging when the server sends an empty page but claims more
        // remain.
        hasMore = received > 0 && loadedCount < total
        view?.hideRefreshLoading()
        view?.onBatchesFetched(batches, isRefresh)
    }

    private fun onError(error: Throwable) {
        // page and hasMore are left as they were, so the next fetch asks for the same page again.
        loading = false
        view?.hideRefreshLoading()
        view?.showErrorMessage(RetrofitException.from(error).errorMessage)
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
