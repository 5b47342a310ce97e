package co.valmera.app.ui.tutor.courses.list

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.tutor.couponManagement.CouponCalls
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the courses a coupon may be for, and saves a coupon or its courses. */
class CourseViewPresenter<V : CourseView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponCalls<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The same as getDataManager(), as the course screen reads it. */
    @get:JvmName("dataManagerProperty")
    val dataManager: DataManager get() = getDataManager()

    private var loading = false
    private var page = 0
    private var listed = 0
    private var total = 0

    fun isLoading(): Boolean = loading

    fun hasMore(): Boolean = listed < total

    /**
     * From the first page again (refresh, and the first call) or the next page: courses whose name
     * holds the search, with queryParams (tab) and the generic filters ("priceRange" "[min,max]",
     * filter keys); tabQuery narrows further when given.
     */
    fun fetchCourses(
        refresh: Boolean,
        search: String?,
        queryParams: HashMap<String, String>,
        genericParams: HashMap<String, String>,
        tabQuery: String?
    ) {
        val next = if (refresh || page == 0) 1 else page + 1
        val params = HashMap<String, String>()
        params.putAll(queryParams)
        params.putAll(genericParams)
        search?.takeIf { it.isNotEmpty() }?.let { params["search"] = it }
        tabQuery?.let { params["tabQuery"] = it }
        loading = true
        run(api().eligibleCourses(auth(), next, params), onDone = { loading = false }) {
            page = next
            val courses = it.courseList?.courses.orEmpty()
            listed = if (next == 1) courses.size else listed + courses.size
            total = it.courseList?.totalCount ?: 0
            view?.onCoursesLoaded(next == 1, it)
        }
    }

    fun fetchGenericFilters(tabCategoryId: Int) {
        run(api().courseFilters(auth(), tabCategoryId), withLoader = false) { view?.onGenericFiltersApplied(it) }
    }

    /** Creates the coupon, or saves it when editing (its code names it). */
    fun saveCoupon(coupon: CouponCreateModel?, isEdit: Boolean) {
        if (coupon == null) {
            view?.onCouponSaved(null)
            return
        }
        run(if (isEdit) api().update(auth(), coupon) else api().create(auth(), coupon)) { view?.onCouponSaved(it) }
    }

    /** Chooses the coupon's courses again from the log of what was ticked. */
    fun updateCouponCourses(events: JsonArray, couponCode: String) {
        val body = JsonObject().apply {
            addProperty("code", couponCode)
            add("appliedFiltersCourses", events)
        }
        run(api().updateCourses(auth(), body)) { view?.onCouponCourseUpdated(it) }
    }
}
