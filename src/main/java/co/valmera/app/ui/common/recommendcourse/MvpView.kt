package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The checkout cart of a course with the courses offered with it, as MvpPresenter answers it. */
interface MvpView {
    fun showToast(message: String?)
    fun onBundleDataLoaded(bundleDataModel: BaseBundleModel)
    fun onCouponsLoaded(it: CourseCouponsModel?)
    fun onOrderCreated(orderId: String, response: String)
    fun onCourseRefresh()
    fun onCloseWithSuccess()
    fun onStateSelected(selectedItem: GetOverviewModel.States?)
}
