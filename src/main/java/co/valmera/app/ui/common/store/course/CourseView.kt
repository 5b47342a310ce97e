/*
 * Callbacks CoursePresenter invokes on its ui scheduler: progress and messages around each
 * request, the overview and its tabs, the order's payment details and recommended bundle flag, the
 * parsed cart, the gateway list, the restart after a verified payment and the results of a tutor's
 * publish, feature, permission and delete actions.
 */
package co.valmera.app.ui.common.store.course

import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** A store course's screen, as CoursePresenter answers it. */
interface CourseView {
    fun showMessage(message: String?)
    fun showProgress()
    fun dismissProgress()
    fun showRefreshing()
    fun onOverviewLoaded(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)
    fun onBatchTabsLoaded(batchTabsSettings: BatchTabsOrderSettings)
    fun onBatchTabsUpdated(batchTabsSettings: BatchTabsOrderSettings)
    fun setShowRecommendBundle(k0: Boolean)
    /**
     * Each value comes straight from the order answer and is null when the field is absent.
     */
    fun setPaymentDetails(orderId: String?, gatewayOrderId: String?, gatewayTimeout: Int?)
    fun onCartReady(cartData: DataCart?)
    fun onGatewaysLoaded(gatewaysPayloadResponse: GatewaysPayloadResponse)
    fun onSignedPayloadReceived(payloadResponseData: SignedPayloadData?)
    fun onPaymentRequested(message: String?)
    /**
     * Called only after the backend has verified a payment.
     */
    fun restartAfterPurchase()
    fun openCourseAgain()
    fun showMessageAndRefresh(message: String)
    fun setShareState(state: Int?)
    fun onCourseDeleted()
    fun refreshOverview()
    fun refreshOverviewIfNeeded()
}
