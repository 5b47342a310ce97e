package co.valmera.app.data.error.types

/** Where an error shown in a live session came from: the backend or the 100ms room. */
enum class ErrorEventType {
    API_ERR,
    HMS_ERR_EVENT_RECONN
}
