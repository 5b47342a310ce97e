/*
 * Fetches the categories under one parent each time setParentId is called and passes them, with
 * their count, to the attached view. The view is held between onAttach and onDetach, and onDetach
 * disposes every pending request.
 */
package co.valmera.app.ui.common.videostore.categories

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.videostore.StoreApi
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the store categories under a parent once the parent id is set. */
class CategoryListingPresenter<V : CategoryListingView> @Inject constructor(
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

    fun setParentId(parentId: Int) {
        // Loading is shown before the request and is hidden first in both outcomes.
        view?.showLoading()
        compositeDisposable.add(
            dataManager.api(StoreApi::class.java).categories(dataManager.bearer(), parentId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    view?.hideLoading()
                    view?.onCategoriesLoaded(it.data)
                    // The count is 0 when the response has no data or no list, and also after a
                    // failure, so the view gets a count either way.
                    view?.onCountUpdate(it.data?.categoryList?.size ?: 0)
                }, {
                    view?.hideLoading()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                    view?.onCountUpdate(0)
                })
        )
    }
}
