package co.valmera.app.ui.tutor.courses.list

import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.common.filters.generic.FiltersModel
import co.valmera.app.ui.tutor.couponManagement.CouponScreen
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

/** A tutor's list of the org's courses to pick for a coupon, as its presenter sees it. */
interface CourseView : CouponScreen {

    /** A page of courses; clearList replaces the list (the first page). */
    fun onCoursesLoaded(clearList: Boolean, courses: CourseListModel)

    fun onGenericFiltersApplied(genericFiltersModel: FiltersModel)

    /** The coupon created or edited with these courses. */
    fun onCouponSaved(coupon: CouponBaseModel?)

    /** The coupon whose course list was chosen again. */
    fun onCouponCourseUpdated(coupon: CouponBaseModel?)
}
