package co.valmera.app.ui.common.store.listing

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.videostore.StoreApi
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/**
 * Loads the store's courses a page at a time with the search text, the request parameters and the
 * filters; loads the tab category's sub-categories and the filters the list offers.
 */
class CourseListingPresenter<V : CourseListingView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    private var view: V? = null
    private var page = 0
    private var loading = false
    private var more = true
    private var subCategoryIds: List<String> = emptyList()
    private var pageCall: Disposable? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        compositeDisposable.dispose()
        view = null
    }

    fun getDataManager(): DataManager = dataManager

    fun isLoggedIn(): Boolean =
        dataManager.loginMode == AppConstants.LoginMode.MODE_LOGGED_IN.type && dataManager.isLoggedInSessionValid

    fun isGuest(): Boolean = dataManager.loginMode == AppConstants.LoginMode.MODE_GUEST.type

    /** A guest sees filters only when the store offers some. */
    fun isFilterEnabled(): Boolean = filtersOffered

    private var filtersOffered = false

    fun isLoading() = loading

    fun hasMore() = more

    /** The deep link's categories, sent until chips replace them. */
    fun setSubCategoryIds(ids: ArrayList<String>) {
        subCategoryIds = ids
    }

    /** Loads the tab category's sub-category chips and the filters the list offers. */
    fun setTabCategory(tabCategoryId: Int) {
        compositeDisposable.add(
            api().subCategories(dataManager.bearer(), tabCategoryId)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.onSubCategoriesLoaded(it.data) }, { error(it) })
        )
        compositeDisposable.add(
            api().filters(dataManager.bearer())
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({
                    filtersOffered = !it.data?.filters.isNullOrEmpty()
                    view?.onGenericFiltersLoaded(it)
                }, { error(it) })
        )
    }

    /**
     * Page one when reset (a running page request is dropped), else the next page. The search
     * text, params and filters go with the request; sortBy when given.
     */
    fun loadCourses(
        reset: Boolean,
        search: String?,
        queryParams: HashMap<String, String>,
        filters: HashMap<String, String>,
        sortBy: String?
    ) {
        if (!reset && (loading || !more)) return
        if (reset) {
            pageCall?.dispose()
        }
        val next = if (reset) 1 else page + 1
        val params = HashMap<String, String>()
        if (subCategoryIds.isNotEmpty()) params["categoryId"] = subCategoryIds.toString().replace(" ", "")
        params.putAll(queryParams)
        params.putAll(filters)
        if (!search.isNullOrBlank()) params["search"] = search.trim()
        if (!sortBy.isNullOrEmpty()) params["sortBy"] = sortBy
        loading = true
        view?.showRefreshing()
        pageCall = api().courses(dataManager.bearer(), next, PAGE_SIZE, params)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                loading = false
                page = next
                val list = it.courseList
                more = list != null && (list.totalCount ?: 0) > (next - 1) * PAGE_SIZE + (list.courses?.size ?: 0)
                if (list != null) view?.onCoursesLoaded(reset, it)
                view?.onRefreshCheck()
            }, {
                loading = false
                view?.onRefreshCheck()
                error(it)
            })
        compositeDisposable.add(pageCall!!)
    }

    private fun error(throwable: Throwable) {
        view?.showErrorMessage(RetrofitException.from(throwable).errorMessage)
    }

    private fun api(): StoreApi = dataManager.api(StoreApi::class.java)

    companion object {
        const val PAGE_SIZE = 20
    }
}
