package co.valmera.app.ui.tutor.coupon.discounttype

import co.valmera.app.ui.tutor.couponManagement.CouponScreen
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** Step 1 of a coupon (discount type, amount, validity) as its presenter sees it. */
interface CouponCreateView : CouponScreen {

    /** The coupon being edited. */
    fun onCouponFetched(model: CouponBaseModel?)

    /** Whether the percent typed is one a coupon may take off. */
    fun onValidationResult(b: Boolean?)
}
