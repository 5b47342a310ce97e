/*
 * Callbacks that ContentPresenter sends to the content screen on the main thread as each checkout
 * step returns: the overview and state, coupon pricing, the created order, its cart, the payment
 * gateways and the payment outcome.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The content screen's checkout, as ContentPresenter answers it. */
interface ContentMvpView {
    fun showMessage(message: String?)
    fun onOverviewLoaded(overViewModel: GetOverviewModel.OverViewModel?, selectedState: GetOverviewModel.States)
    fun onCouponsLoaded(model: CourseCouponsModel?)
    fun onOrderCreated(orderId: String?, gatewayOrderId: String?, gatewayTimeout: Int?)
    fun onCartReady(cart: DataCart?)
    fun onGatewaysLoaded(data: GatewaysPayloadResponse)
    fun onPaymentSigned(data: SignedPayloadData?)
    /**
     * Receives cart failures; other failed calls reach showMessage instead.
     */
    fun onPaymentError(message: String?)
    fun onPaymentSuccess()
}
