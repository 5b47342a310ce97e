/*
 * Loads a coupon's redemptions one page at a time through the shared run helper and passes each
 * page to the attached view. fetchRedemptions restarts at page 1 or asks for the page after the
 * last one loaded. On success it records the page, a running count of uses listed and the server's
 * total, which hasMorePages compares.
 */
package co.valmera.app.ui.tutor.coupon.usage

import co.valmera.app.data.DataManager
import co.valmera.app.ui.tutor.couponManagement.CouponCalls
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the uses of a coupon. */
class CouponUsagePresenter<V : CouponUsageView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponCalls<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    /**
     * The last page that answered; 0 before any. A failure leaves it, so the next call retries the
     * same page.
     */
    private var page = 0
    private var listed = 0
    private var total = 0

    fun isLoading(): Boolean = loading

    fun hasMorePages(): Boolean = listed < total

    fun fetchRedemptions(firstPage: Boolean, couponCode: String?) {
        val next = if (firstPage) 1 else page + 1
        loading = true
        run(api().redemptions(auth(), couponCode, next), onDone = { loading = false }) {
            page = next
            val uses = it.data?.redemptions.orEmpty()
            // For example, pages of 20 and 13 give 33, and with a total of 33 there are no more
            // pages. A missing total counts as 0.
            listed = if (next == 1) uses.size else listed + uses.size
            total = it.data?.totalCount ?: 0
            view?.onRedemptionListFetched(next == 1, it)
        }
    }
}
