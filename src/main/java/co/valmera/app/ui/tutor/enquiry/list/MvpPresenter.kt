/*
 * Holds the list screen's query state (page, search, sort, filters and dates) and turns it into
 * enquiry requests one page at a time, plus a request for the tutors the user may switch to. The
 * screen attaches, sets state through the setters, uses resetPaging to start again from page 1,
 * then calls fetchEnquiries, checking hasMorePages and isLoading before further pages. Every
 * request passes through run, which delivers results and errors to the attached view. The last
 * tutor viewed is kept per user in EnquiryOwnerStore.
 */
package co.valmera.app.ui.tutor.enquiry.list

import android.os.Parcelable
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.enquiry.EnquiryFilter
import co.valmera.app.data.model.enquiry.EnquiryListModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Loads the enquiries of the current tutor page by page, with the search, sort and filters the
 * screen has set, and the tutors the user may switch between.
 */
class MvpPresenter<V : EnquiriesView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val ownerStore: EnquiryOwnerStore
) {

    /**
     * Null before onAttach and after onDetach; results arriving then reach no screen.
     */
    private var view: V? = null

    /**
     * The next page to request, starting at 1. It goes up by one only after a page arrives.
     */
    private var page = 1
    private var hasMore = true
    private var loading = false
    /**
     * Raised by resetPaging so that answers to requests made before the reset are recognised and
     * ignored.
     */
    private var pagingGeneration = 0
    private var searchQuery: String? = null
    private var sortType: AppConstants.SortType? = null
    private var statusFilters: ArrayList<EnquiryFilter>? = null
    private var followupFilters: ArrayList<EnquiryFilter>? = null
    private var dateFilters: ArrayList<EnquiryFilter>? = null
    private var activityStatusFilters: ArrayList<EnquiryFilter>? = null
    private var assigneeFilters: ArrayList<EnquiryFilter>? = null
    private var classSubjectFilters: ArrayList<EnquiryFilter>? = null
    private var sourceFilters: ArrayList<EnquiryFilter>? = null
    private var startDate: String? = null
    private var endDate: String? = null

    fun onAttach(view: V) {
        this.view = view
    }

    /** Drops the calls still running; their answers reach no view. */
    fun onDetach() {
        // A disposed CompositeDisposable disposes anything added later at once, so after this any
        // new request is cancelled as soon as run adds it.
        compositeDisposable.dispose()
        view = null
    }

    fun fetchTutors() {
        run(api().tutors(dataManager.bearer())) { view?.onTutorsFetched(it) }
    }

    /**
     * The next page of enquiries; tutorId -1 is the user's own list. A page shorter than the limit
     * is the last.
     */
    fun fetchEnquiries(tutorId: Int) {
        // Stays true until this request finishes, unless a reset comes first.
        loading = true
        val query = HashMap<String, String>()
        query["page"] = page.toString()
        query["limit"] = PAGE_LIMIT.toString()
        // -1 is also what getCurrentTutorId and getLoggedInTutorId return when they have nothing
        // to give.
        if (tutorId != -1) query["tutorId"] = tutorId.toString()
        // Each parameter is sent only when it has a value: a blank search, or a group with nothing
        // ticked, leaves its key out.
        searchQuery?.takeIf { it.isNotBlank() }?.let { query["search"] = it }
        sortType?.let { query["sort"] = it.value }
        getStatusParam()?.let { query["status"] = it }
        getFollowUpTypeParam()?.let { query["followUpType"] = it }
        getActivityStatusParam()?.let { query["activityStatus"] = it }
        buildFilterParam(sourceFilters, 1)?.let { query["source"] = it }
        // Assignees are sent by id (type 2); every other group is sent by value.
        buildFilterParam(assigneeFilters, 2)?.let { query["assignedTo"] = it }
        buildFilterParam(classSubjectFilters, 1)?.let { query["subject"] = it }
        startDate?.let { query["startDate"] = it }
        endDate?.let { query["endDate"] = it }
        // The spinner is shown only for a first page, and not over a pull to refresh that already
        // shows one.
        if (view?.isNotRefreshing() == true && page == 1) view?.showRefreshing()
        val requestGeneration = pagingGeneration
        // A request made before a later resetPaging neither clears loading, which may belong to
        // the newer request, nor delivers its page. The spinner is still hidden by run.
        run(api().enquiries(dataManager.bearer(), query), { if (requestGeneration == pagingGeneration) loading = false }) {
            if (requestGeneration != pagingGeneration) return@run
            // A full page of 20 rows means there may be more, while 7 rows mark the last. A page
            // of exactly 20 followed by an empty one ends the same way, and that empty page is
            // still delivered.
            hasMore = it.enquiryModel.enquiries.size >= PAGE_LIMIT
            page++
            view?.onEnquiriesFetched(it)
        }
    }

    /**
     * Any page still in flight is now ignored when it answers, and loading is cleared at once.
     */
    fun resetPaging() {
        pagingGeneration++
        page = 1
        hasMore = true
        loading = false
    }

    fun hasMorePages(): Boolean = hasMore

    fun isLoading(): Boolean = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    fun getSortType(): AppConstants.SortType? = sortType

    fun setSortType(sortType: AppConstants.SortType?) {
        this.sortType = sortType
    }

    /** The signed-in tutor's id. */
    fun getLoggedInTutorId(): Int = dataManager.userId?.toIntOrNull() ?: -1

    /** The tutor whose enquiries were shown last; kept across screens. */
    fun getCurrentTutorId(): Int = ownerStore.get(dataManager.userId)

    fun setCurrentTutorId(tutorId: Int) {
        ownerStore.set(dataManager.userId, tutorId)
    }

    fun getHelpVideos(): ArrayList<HelpVideoData>? = dataManager.organizationDetails?.helpVideos

    fun shouldShowHelpVideos(): Boolean = AppConstants.UserType.fromName(dataManager.userType) == AppConstants.UserType.TUTOR

    fun getStatusFilters(): ArrayList<EnquiryFilter>? = statusFilters
    /**
     * Keeps only the EnquiryFilter items of the list in a new list; null stays null.
     */
    fun setStatusFilters(filters: ArrayList<out Parcelable>?) { statusFilters = cast(filters) }
    fun getFollowupFilters(): ArrayList<EnquiryFilter>? = followupFilters
    fun setFollowupFilters(filters: ArrayList<out Parcelable>?) { followupFilters = cast(filters) }
    fun getDateFilters(): ArrayList<EnquiryFilter>? = dateFilters
    fun setDateFilters(filters: ArrayList<out Parcelable>?) { dateFilters = cast(filters) }
    fun getActivityStatusFilters(): ArrayList<EnquiryFilter>? = activityStatusFilters
    fun setActivityStatusFilters(filters: ArrayList<out Parcelable>?) { activityStatusFilters = cast(filters) }
    fun getAssigneeFilters(): ArrayList<EnquiryFilter>? = assigneeFilters
    fun setAssigneeFilters(filters: ArrayList<out Parcelable>?) { assigneeFilters = cast(filters) }
    fun getClassSubjectFilters(): ArrayList<EnquiryFilter>? = classSubjectFilters
    fun setClassSubjectFilters(filters: ArrayList<out Parcelable>?) { classSubjectFilters = cast(filters) }
    fun getSourceFilters(): ArrayList<EnquiryFilter>? = sourceFilters
    fun setSourceFilters(filters: ArrayList<out Parcelable>?) { sourceFilters = cast(filters) }

    fun getStartDate(): String? = startDate
    fun setStartDate(date: String?) { startDate = date }
    fun getEndDate(): String? = endDate
    fun setEndDate(date: String?) { endDate = date }

    fun getStatusParam(): String? = buildFilterParam(statusFilters, 1)
    fun getFollowUpTypeParam(): String? = buildFilterParam(followupFilters, 1)
    fun getActivityStatusParam(): String? = buildFilterParam(activityStatusFilters, 1)

    /** The chosen options joined by commas: their values (type 1) or ids (type 2); null when none is chosen. */
    fun buildFilterParam(filters: ArrayList<EnquiryFilter>?, type: Int): String? =
        filters?.filter { it.isSelected }
            ?.map { if (type == 2) it.id.toString() else it.value.orEmpty() }
            ?.takeIf { it.isNotEmpty() }?.joinToString(",")

    private fun cast(filters: ArrayList<out Parcelable>?): ArrayList<EnquiryFilter>? =
        filters?.filterIsInstanceTo(ArrayList())

    private fun api(): EnquiryApi = dataManager.api(EnquiryApi::class.java)

    /**
     * On both success and error, always runs first, then the spinner is hidden, then the success
     * handler runs or the error message is shown. Each subscription joins compositeDisposable so
     * that onDetach cancels it.
     */
    private fun <T : Any> run(call: Single<T>, always: () -> Unit = {}, onSuccess: (T) -> Unit) {
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    always()
                    view?.hideRefreshing()
                    onSuccess(it)
                }, {
                    always()
                    view?.hideRefreshing()
                    view?.showErrorMessage(RetrofitException.from(it).errorMessage)
                })
        )
    }

    private companion object {
        /**
         * Used both as the requested limit and as the full-page threshold in fetchEnquiries.
         */
        const val PAGE_LIMIT = 20
    }
}
