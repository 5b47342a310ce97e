package co.valmera.app.ui.live.session.main.rtc.engine

import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import live.hms.video.sdk.HMSSDK

/** The room's SDK and the local peer's camera and microphone. */
object RtcEngineConfig {

    /** The room's SDK, as the session holder hands it out; null when no room is joined. */
    @JvmStatic
    fun getHmsSdk(): HMSSDK? = SessionHolder.getHmsSdk()

    /** Turns the local camera on (unmutes the local video track) or off. */
    @JvmStatic
    fun setLocalVideoEnabled(enabled: Boolean) {
        getHmsSdk()?.localPeer?.videoTrack?.setMute(!enabled)
    }

    /** Turns the local microphone on (unmutes the local audio track) or off. */
    @JvmStatic
    fun setLocalAudioEnabled(enabled: Boolean) {
        getHmsSdk()?.localPeer?.audioTrack?.setMute(!enabled)
    }
}
