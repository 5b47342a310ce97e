package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.tutor.couponManagement.CouponCalls
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the students a coupon may be for, and saves a coupon or its students. */
class CouponStudentPresenter<V : StudentSelectionView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponCalls<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var page = 0
    private var listed = 0
    private var total = 0

    fun isLoading(): Boolean = loading

    fun hasMoreItems(): Boolean = listed < total

    /** The first page again (isRefresh) or the next one, of students matching the search and filters. */
    fun fetchStudents(isRefresh: Boolean, searchQuery: String?, params: HashMap<String, String>) {
        val next = if (isRefresh) 1 else page + 1
        val query = HashMap(params)
        searchQuery?.takeIf { it.isNotEmpty() }?.let { query["search"] = it }
        loading = true
        run(api().eligibleStudents(auth(), next, query), onDone = { loading = false }, onError = {
            view?.onError(it.statusCode)
            false
        }) {
            page = next
            val students = it.data?.students.orEmpty()
            listed = if (next == 1) students.size else listed + students.size
            total = it.data?.totalCount ?: 0
            view?.onStudentsLoaded(isRefresh, it)
        }
    }

    fun fetchFilters() {
        run(api().studentFilters(auth()), withLoader = false) { view?.onFiltersLoaded(it) }
    }

    /** Creates the coupon, or saves it when editing. */
    fun submitCoupon(coupon: CouponCreateModel?, editCoupon: Boolean) {
        if (coupon == null) {
            view?.onCouponCreated(null)
            return
        }
        run(if (editCoupon) api().update(auth(), coupon) else api().create(auth(), coupon)) { view?.onCouponCreated(it) }
    }

    /** Chooses the coupon's students again from the log of what was ticked. */
    fun updateCouponStudents(events: JsonArray, couponCode: String) {
        val body = JsonObject().apply {
            addProperty("code", couponCode)
            add("appliedFiltersUsers", events)
        }
        run(api().updateStudents(auth(), body)) { view?.onCouponStudentsUpdated(it) }
    }
}
