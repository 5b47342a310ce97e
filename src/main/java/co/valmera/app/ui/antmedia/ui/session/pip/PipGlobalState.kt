package co.valmera.app.ui.antmedia.ui.session.pip

import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import live.hms.video.sdk.HMSSDK

/**
 * What a live session in picture-in-picture needs across its screens: the room's SDK, whether the
 * local video is on, and the rejoin signal, which flips each time the room is joined again.
 */
object PipGlobalState {

    private var videoEnabled = false
    private var rejoinSignal = false

    /** The room's SDK, as the session holder hands it out; null when no room is joined. */
    @JvmStatic
    fun getHmsSdk(): HMSSDK? = SessionHolder.getHmsSdk()

    @JvmStatic
    fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
    }

    @JvmStatic
    fun isVideoEnabled(): Boolean = videoEnabled

    @JvmStatic
    fun getRejoinSignal(): Boolean = rejoinSignal

    @JvmStatic
    fun setRejoinSignal(signal: Boolean) {
        rejoinSignal = signal
    }
}
