package co.valmera.app.ui.tutor.fees.bank

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** Why the org's bank details block a payment, and what the tutor can do about it. */
class BankDetails(
    val title: String? = null,
    val message: String? = null,
    val primaryAction: BankAction? = null,
    val secondaryAction: BankAction? = null
)

/** A button of BankDetails: its text and the screen it opens. */
class BankAction(val text: String? = null, val deeplink: DeeplinkModel? = null)
