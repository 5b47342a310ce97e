package co.valmera.app.ui.tutor.coupon.students

import co.valmera.app.ui.tutor.couponManagement.CouponScreen
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel

/** The students a coupon is for, as their presenter sees the screen. */
interface CouponStudentView : CouponScreen {

    fun onStudentListFetched(isFirstPage: Boolean, model: CouponStudentBaseModel?)
}
