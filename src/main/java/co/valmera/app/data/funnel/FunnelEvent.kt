package co.valmera.app.data.funnel

/** The steps of the purchase funnel that the app reports, by the id the backend knows them by. */
enum class FunnelEvent(val eventId: Int) {
    APP_LAUNCH(1),
    STORE_OVERVIEW(2),
    COURSE_OVERVIEW(3),
    CONTENT_LIST(4),
    CART_ADD(5),
    SUBSCRIBE_COURSE(6),
    PAYMENT_FAILED(7)
}
