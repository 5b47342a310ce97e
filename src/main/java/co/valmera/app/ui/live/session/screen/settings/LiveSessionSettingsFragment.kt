/*
 * Every input arrives in the arguments bundle built by newInstance, and onViewCreated reads it
 * once and wires each control straight to the 100ms SDK through RtcEngineConfig. The switches
 * start from the local peer's track mute state, not from the arguments, and toggling them mutes or
 * unmutes the tracks at once. A camera switch completes asynchronously and posts its outcome back
 * to the view.
 */
package co.valmera.app.ui.live.session.screen.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.live.session.main.rtc.engine.RtcEngineConfig
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener

/**
 * The live session's side-panel settings: the local microphone and camera (when the session
 * allows them, it is live and runs on 100ms), switching between the front and back camera, and
 * whether the chat is on.
 */
class LiveSessionSettingsFragment : Fragment() {

    /** The camera in use (as the screen counts them); changes with each switch. */
    var cameraIndex: Int = -1
        /**
         * It is set only from the arguments and by a successful switch, so outside code can read
         * it but not write it.
         */
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_live_session_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val audioAllowed = args.getBoolean(ARG_AUDIO_ALLOWED)
        val videoAllowed = args.getBoolean(ARG_VIDEO_ALLOWED)
        val sessionActive = args.getBoolean(ARG_SESSION_ACTIVE)
        val audioOnly = args.getBoolean(ARG_AUDIO_ONLY)
        val chatDisabled = args.getBoolean(ARG_CHAT_DISABLED)
        val cameraSwitchEnabled = args.getBoolean(ARG_FEATURE_ENABLED)
        val hmsSession = args.getBoolean(ARG_HMS_SESSION)
        // With no index in the bundle this stays -1, and the first successful switch then sets it
        // to 1, since any value other than 1 flips to 1.
        cameraIndex = args.getInt(ARG_CAMERA_INDEX, -1)
        // The controls work only when the session is live and runs on 100ms. audioAllowed and
        // videoAllowed narrow this further for each switch.
        val canControl = sessionActive && hmsSession
        // This is null when no room is joined, and both switches then start unchecked, because a
        // null mute state is not equal to false.
        val localPeer = RtcEngineConfig.getHmsSdk()?.localPeer

        view.findViewById<SwitchCompat>(R.id.sw_live_settings_mic)?.apply {
            isChecked = localPeer?.audioTrack?.isMute == false
            isEnabled = canControl && audioAllowed
            // The listener is attached after isChecked is set, so setting the initial state does
            // not call the SDK.
            setOnCheckedChangeListener { _, checked -> RtcEngineConfig.setLocalAudioEnabled(checked) }
        }
        view.findViewById<SwitchCompat>(R.id.sw_live_settings_camera)?.apply {
            visibility = if (audioOnly) View.GONE else View.VISIBLE
            isChecked = localPeer?.videoTrack?.isMute == false
            isEnabled = canControl && videoAllowed
            setOnCheckedChangeListener { _, checked -> RtcEngineConfig.setLocalVideoEnabled(checked) }
        }
        view.findViewById<TextView>(R.id.tv_live_settings_switch_camera)?.apply {
            // The camera-flip button needs video, video permission and the organisation's camera
            // switch. Even when it is visible, it stays disabled outside a live 100ms session.
            visibility = if (!audioOnly && videoAllowed && cameraSwitchEnabled) View.VISIBLE else View.GONE
            isEnabled = canControl
            setOnClickListener { switchCamera() }
        }
        view.findViewById<TextView>(R.id.tv_live_settings_chat)?.setText(
            if (chatDisabled) R.string.live_settings_chat_off else R.string.live_settings_chat_on
        )
        view.findViewById<TextView>(R.id.tv_live_settings_status)?.apply {
            visibility = if (sessionActive) View.GONE else View.VISIBLE
            setText(R.string.live_settings_not_live)
        }
    }

    private fun switchCamera() {
        RtcEngineConfig.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(object : HMSActionResultListener {
            override fun onSuccess() {
                // Posting to the view moves the update onto the view's thread. If the view is gone
                // by then, view is null and the index stays unchanged.
                view?.post { cameraIndex = if (cameraIndex == 1) 0 else 1 }
            }

            override fun onError(error: HMSException) {
                view?.post {
                    // context is null once the fragment is detached, and then no toast shows.
                    context?.let { Toast.makeText(it, R.string.live_settings_switch_camera_failed, Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    companion object {
        private const val ARG_AUDIO_ALLOWED = "audioAllowed"
        private const val ARG_VIDEO_ALLOWED = "videoAllowed"
        private const val ARG_SESSION_ACTIVE = "sessionActive"
        private const val ARG_AUDIO_ONLY = "audioOnly"
        private const val ARG_CHAT_DISABLED = "chatDisabled"
        private const val ARG_FEATURE_ENABLED = "featureEnabled"
        private const val ARG_CAMERA_INDEX = "cameraIndex"
        private const val ARG_HMS_SESSION = "hmsSession"

        /** featureEnabled: the organisation's camera switch is on. */
        @JvmStatic
        fun newInstance(
            audioAllowed: Boolean,
            videoAllowed: Boolean,
            sessionActive: Boolean,
            audioOnly: Boolean,
            chatDisabled: Boolean,
            featureEnabled: Boolean,
            cameraIndex: Int,
            hmsSession: Boolean
        ): LiveSessionSettingsFragment = LiveSessionSettingsFragment().apply {
            // The flags and the camera index go into the bundle so they survive the system
            // recreating the fragment.
            arguments = Bundle().apply {
                putBoolean(ARG_AUDIO_ALLOWED, audioAllowed)
                putBoolean(ARG_VIDEO_ALLOWED, videoAllowed)
                putBoolean(ARG_SESSION_ACTIVE, sessionActive)
                putBoolean(ARG_AUDIO_ONLY, audioOnly)
                putBoolean(ARG_CHAT_DISABLED, chatDisabled)
                putBoolean(ARG_FEATURE_ENABLED, featureEnabled)
                putInt(ARG_CAMERA_INDEX, cameraIndex)
                putBoolean(ARG_HMS_SESSION, hmsSession)
            }
        }
    }
}
