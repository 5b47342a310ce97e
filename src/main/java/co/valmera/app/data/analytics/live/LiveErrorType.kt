package co.valmera.app.data.analytics.live

/** The 100ms call that failed, logged with a live session's error. */
enum class LiveErrorType {
    HMS_ERR_JOIN,
    HMS_ERR_LEAVE,
    HMS_ERR_END_ROOM,
    HMS_ERR_CHANGE_ROLE,
    HMS_ERR_HLS
}
