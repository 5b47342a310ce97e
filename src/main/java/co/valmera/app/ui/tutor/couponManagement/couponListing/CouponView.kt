package co.valmera.app.ui.tutor.couponManagement.couponListing

import co.valmera.app.ui.tutor.couponManagement.CouponScreen
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponResponseModel

/** The coupon listing as its presenter sees it. */
interface CouponView : CouponScreen {

    /** A page of coupons for the search text s; pullToRefresh replaces the list. */
    fun onCouponResponse(pullToRefresh: Boolean, couponListingBaseModel: CouponListingBaseModel?, s: String?)

    fun showRefreshLoader()

    fun hideRefreshLoader()

    /** A delete (successStatus true) or a status change to active (status true) or inactive. */
    fun onCouponUpdated(couponResponseModel: CouponResponseModel?, successStatus: Boolean?, status: Boolean)

    /** False while a pull to refresh runs. */
    val isConnected: Boolean
}
