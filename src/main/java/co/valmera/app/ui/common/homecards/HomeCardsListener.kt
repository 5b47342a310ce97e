package co.valmera.app.ui.common.homecards

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** What the student's home cards ask of the student's home. */
interface HomeCardsListener {

    /** Starts the checkout a card's PAYMENT_CHECKOUT link describes; errorDeeplink opens if it fails. */
    fun handleCheckoutDeeplink(errorDeeplinkModel: DeeplinkModel?, checkoutData: DeeplinkModel?)

    /** The user asked for fresh data: the home loads its course card again. */
    fun onRefreshRequested()
}
