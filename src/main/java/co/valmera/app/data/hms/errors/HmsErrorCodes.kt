package co.valmera.app.data.hms.errors

import co.valmera.app.data.network.error.HmsErrorType

/**
 * The 100ms error codes the live session tells apart, as text (the activity matches
 * `error.code.toString()` against them), and the error type a failed camera switch is reported
 * with.
 */
object HmsErrorCodes {
    const val UNKNOWN = "500"
    const val INVALID_TOKEN = "401"
    const val PERMISSION_DENIED = "403"
    const val ALREADY_JOINED_PEER = "409"
    const val ROOM_ENDED = "410"
    const val AUTH_TOKEN_EXPIRED = "419"
    const val ROOM_FULL = "429"
    const val CHAT_DISABLED = "461"
    const val SUBSCRIPTION_ERROR = "6000"
    const val SUBSCRIPTION_FAILURE = "6001"
    const val SUBSCRIPTION_FAILURE_PRO = "6002"
    const val SUBSCRIPTION_AUDIO_ROOM_TYPE_FAILURE = "6003"
    const val SUBSCRIPTION_WEBRTC_LIMIT_EXHAUSTED = "6004"
    const val SUBSCRIPTION_HLS_LIMIT_EXHAUSTED = "6005"
    const val SUBSCRIPTION_MAKER_REQUIRED = "6006"
    const val END_MEETING_FAILED = "6007"

    @JvmField
    val HMS_ERR_SWITCH_CAMERA = HmsErrorType.HMS_ERR_SWITCH_CAMERA
}
