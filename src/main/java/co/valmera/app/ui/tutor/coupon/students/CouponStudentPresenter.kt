/*
 * Loads the students a coupon is for one page at a time through the shared run helper and hands
 * each page to the attached view. fetchStudents restarts at page 1 or asks for the page after the
 * last one loaded. On success it records that page, a running count of listed students and the
 * server's total, which hasMorePages compares.
 */
package co.valmera.app.ui.tutor.coupon.students

import co.valmera.app.data.DataManager
import co.valmera.app.ui.tutor.couponManagement.CouponCalls
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the students a coupon is for. */
class CouponStudentPresenter<V : CouponStudentView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponCalls<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    /**
     * The last page that answered; 0 before any. A failed call leaves it, so the next fetch asks
     * for the same page again.
     */
    private var page = 0
    private var listed = 0
    private var total = 0

    fun isLoading(): Boolean = loading

    fun hasMorePages(): Boolean = listed < total

    fun fetchStudents(firstPage: Boolean, couponCode: String?) {
        val next = if (firstPage) 1 else page + 1
        loading = true
        run(api().couponStudents(auth(), couponCode, next), onDone = { loading = false }) {
            page = next
            val users = it.data?.data?.users.orEmpty()
            // Page 1 resets the count. For example, pages of 20, 20 and 7 give 47, and with a
            // total of 47 hasMorePages turns false.
            listed = if (next == 1) users.size else listed + users.size
            total = it.data?.data?.totalCount ?: 0
            view?.onStudentListFetched(next == 1, it)
        }
    }
}
