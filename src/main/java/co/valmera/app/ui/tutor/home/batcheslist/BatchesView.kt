package co.valmera.app.ui.tutor.home.batcheslist

import co.valmera.app.data.model.batchV2.BatchesListingModel

/** A screen that lists a tutor's batches through BatchesPresenter. */
interface BatchesView {

    /** False while a pull to refresh is showing its own spinner. */
    fun isNotRefreshing(): Boolean

    fun showRefreshLoading()

    fun hideRefreshLoading()

    /** A page of batches; isRefresh says it is the first page, which replaces the list. */
    fun onBatchesFetched(totalBatches: BatchesListingModel.TotalBatchesNew, isRefresh: Boolean)

    fun showErrorMessage(message: String?)
}
