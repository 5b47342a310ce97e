package co.valmera.app.ui.tutor.coupon.usage

import co.valmera.app.ui.tutor.couponManagement.CouponScreen
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponRedemptionBaseModel

/** A coupon's uses, as their presenter sees the screen. */
interface CouponUsageView : CouponScreen {

    fun onRedemptionListFetched(isFirstPage: Boolean, model: CouponRedemptionBaseModel?)
}
