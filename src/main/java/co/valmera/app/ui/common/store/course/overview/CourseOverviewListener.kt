/*
 * Implemented by the activity hosting CourseOverviewFragment, which finds it by casting its
 * activity; the fragment pushes the payable amount, coupon flag and code, redemption id,
 * installment type, toolbar title and chosen state into it, and reports the buy click and coupon
 * event.
 */
package co.valmera.app.ui.common.store.course.overview

import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The screen holding a course's overview: it keeps the amount, coupon and state the overview settles, and buys the course. */
interface CourseOverviewListener {
    fun trackCourseEvent(eventName: String, isCouponApplied: Boolean)
    fun setRedemptionId(redemptionId: String?)
    /**
     * 1 with the code once a coupon is applied; 0 with null after each overview load.
     */
    fun setCouponInfo(couponApplied: Int, couponCode: String?)
    /**
     * In hundredths: the full payable amount, or the discounted one after a coupon.
     */
    fun setAmount(amount: Long)
    fun amountValue(): Long
    fun amountOrZero(): Long
    fun setInstallmentType(installmentType: Int?)
    fun updateSelectedState(selectedState: GetOverviewModel.States?)
    fun showStateSheet()
    fun trackPurchaseClick(screenName: String?, isAmountEnteredManually: Boolean)
    fun setToolbarTitle(title: String?)
    fun openOverviewTabs()
    fun onPublishConfirmRequested()
    fun openEditCoursePage()
    fun onShareLinksClick(socialLinks: GetOverviewModel.SocialLinks?)
    fun openContentFolder(folderId: Int, amount: Long, courseId: Int, courseName: String)
    fun isPurchasedCourse(): Boolean
    fun isPurchasedViaInstallment(): Boolean
    fun isInstallmentAlertShown(): Boolean
    fun setInstallmentAlertPending(pending: Boolean)
}
