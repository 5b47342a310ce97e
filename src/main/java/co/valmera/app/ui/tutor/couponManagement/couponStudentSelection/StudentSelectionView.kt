package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import co.valmera.app.ui.common.filters.generic.FiltersModel
import co.valmera.app.ui.tutor.couponManagement.CouponScreen
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** Step 4 of a coupon (the students it is for) as its presenter sees it. */
interface StudentSelectionView : CouponScreen {

    /** A page of students; isRefresh replaces the list. */
    fun onStudentsLoaded(isRefresh: Boolean, couponSelectionModel: CouponSelectionModel)

    fun onFiltersLoaded(genericFiltersModel: FiltersModel)

    /** The coupon created or edited with these students. */
    fun onCouponCreated(model: CouponBaseModel?)

    /** The coupon whose students were chosen again. */
    fun onCouponStudentsUpdated(model: CouponBaseModel?)

    /** A call failed with this HTTP status. */
    fun onError(code: Int)
}
