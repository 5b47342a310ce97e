package co.valmera.app.data.analytics.events

/** What failed, as a live session's "live_error" analytics event names it. */
enum class ErrorType {
    API_ERROR,
    HMS_ERROR,
    PLAYER_ERROR,
    NETWORK_ERROR
}
