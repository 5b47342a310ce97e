package co.valmera.app.ui.live.constants

/**
 * The kind of status message a live session shows in its banner, passed by ordinal. GENERAL (0) is
 * a plain message; the others set the banner's colour.
 */
enum class LiveMessageType {
    GENERAL,
    NETWORK_DISCONNECTED,
    NETWORK_CONNECTED,
    SESSION_TIMER_UPDATE,
    TUTOR_NETWORK_DISCONNECTED
}

/** The same message kinds under the name the session's timer uses. */
typealias SessionEventType = LiveMessageType
