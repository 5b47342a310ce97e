package co.valmera.app.ui.common.homecards

import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel

/** Told which payment method the user picked in the payment methods sheet. */
interface GatewayMethodListener {
    fun onGatewayMethodSelected(methodModel: GatewayMethodModel)
}
