package co.valmera.app.utils.events

/** Sent through the app event handler when the checkout screen closes, paid or not. */
class CheckoutClosedEvent {
    val timeMillis: Long = System.currentTimeMillis()

    override fun toString(): String = "CheckoutClosedEvent(timeMillis=$timeMillis)"
}
