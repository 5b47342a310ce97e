package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.ui.tutor.couponManagement.CouponScreen
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** Step 2 of a new coupon as its presenter sees it: whether the code typed is free. */
interface CouponView : CouponScreen {

    fun onCouponCodeValid(couponCode: String?)

    fun onCouponCodeInvalid(couponModel: CouponBaseModel)
}
