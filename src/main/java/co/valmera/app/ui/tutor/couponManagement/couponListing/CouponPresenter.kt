/*
 * Loads the coupon listing one page at a time without the full-screen loader. The refresh loader
 * shows only on a pull to refresh and is hidden whenever a page call ends, whether it succeeds or
 * fails. Each success records the page and the running count, sets isLoadMore against the server's
 * total, and passes the page with its search text to the view. Status changes and deletes use the
 * default loader and report through onCouponUpdated, with flags telling which action ran.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.tutor.couponManagement.CouponCalls
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the org's coupons, and activates, deactivates and deletes them. */
class CouponPresenter<V : CouponView> @Inject constructor(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : CouponCalls<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** A page is on its way. */
    var isLoading = false
        private set

    /** More coupons match than are listed. */
    var isLoadMore = false
        private set

    /**
     * The last page that answered; 0 before the first. A failure leaves it, so the next call
     * repeats that page.
     */
    private var page = 0
    private var listed = 0

    fun getOrganizationDetails(): OrganizationDetails? = getDataManager().organizationDetails

    /** The first page again (pullToRefresh) or the next one, of coupons matching searchString. */
    fun getCouponListingModels(pullToRefresh: Boolean = false, searchString: String?) {
        // Without a refresh the request is for page + 1, so the first load gets page 1 even when
        // pullToRefresh is false.
        val next = if (pullToRefresh) 1 else page + 1
        isLoading = true
        if (pullToRefresh) view?.showRefreshLoader()
        // An empty search is sent as null, which Retrofit leaves out of the query.
        run(api().coupons(auth(), next, searchString?.takeIf { it.isNotEmpty() }), withLoader = false, onDone = {
            isLoading = false
            view?.hideRefreshLoader()
        }) {
            page = next
            val coupons = it.data?.coupons.orEmpty()
            // For example, pages of 10, 10 and 4 against a total of 24 set isLoadMore false after
            // the third page.
            listed = if (pullToRefresh) coupons.size else listed + coupons.size
            isLoadMore = listed < (it.data?.totalCount ?: 0)
            // A null search reaches the view as an empty string.
            view?.onCouponResponse(pullToRefresh, it, searchString ?: "")
        }
    }

    fun updateCouponStatus(couponCode: String?, makeActive: Boolean) {
        val body = JsonObject().apply {
            addProperty("code", couponCode)
            addProperty("active", makeActive)
        }
        // A successStatus of false marks a status change, and makeActive tells the view which way
        // it went.
        run(api().updateStatus(auth(), body)) { view?.onCouponUpdated(it, false, makeActive) }
    }

    fun deleteCoupon(couponCode: String?) {
        // A null code is sent as an empty string; true marks this as a delete.
        run(api().delete(auth(), couponCode.orEmpty())) { view?.onCouponUpdated(it, true, false) }
    }
}
