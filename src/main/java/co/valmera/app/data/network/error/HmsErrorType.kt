package co.valmera.app.data.network.error

/**
 * Which room action failed, as the live session reports a 100ms error (handleHmsException). The
 * name is what analytics records.
 */
enum class HmsErrorType {
    HMS_ERR_START_HLS_STREAM,
    HMS_ERR_STOP_HSL_STREAM,
    HMS_ERR_HLS_URL,
    HMS_ERR_UNKNOWN_HLS_URL,
    HMS_ERR_HLS_RECORDING,
    HMS_ERR_RTMP_RECORDING,
    HMS_ERR_MODIFY_MEDIA,
    HMS_ERR_UNKNOWN_MODIFY_MEDIA,
    HMS_ERR_MODIFY_ROLE,
    HMS_ERR_LEAVE_ROOM,
    HMS_ERR_SWITCH_CAMERA
}
