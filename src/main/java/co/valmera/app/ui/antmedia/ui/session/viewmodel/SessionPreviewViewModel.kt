package co.valmera.app.ui.antmedia.ui.session.viewmodel

import androidx.camera.core.CameraSelector
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.utils.audio.amplitude.AmplitudeRecorder
import co.valmera.app.utils.audio.capture.AudioCaptureController

/**
 * The pre-join screen's choices: which camera, whether camera and mic are on, and the session the
 * screen leads into. Camera and mic start on.
 */
class SessionPreviewViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    var audioCaptureController: AudioCaptureController? = null
    var amplitudeRecorder: AmplitudeRecorder? = null

    private var cameraType = CameraSelector.LENS_FACING_FRONT
    private var cameraEnabled = true
    private var micEnabled = true
    private var cameraActive = false
    private var micActive = false
    private var existingSession: String? = null
    private var whoCalledMe = ""
    private var trialClass = false
    private var agora = -1
    private var liveSessionId = -1

    fun getCameraType() = cameraType
    fun setCameraType(type: Int) { cameraType = type }

    fun isCameraEnabled() = cameraEnabled
    fun setCameraEnabled(enabled: Boolean) { cameraEnabled = enabled }

    fun isMicEnabled() = micEnabled
    fun setMicEnabled(enabled: Boolean) { micEnabled = enabled }

    /** Whether the camera preview is running. */
    fun setCameraActive(active: Boolean) { cameraActive = active }

    /** Whether the mic meter is listening. */
    fun setMicActive(active: Boolean) { micActive = active }

    /** The session goes ahead without video when the camera is off. */
    fun isAudioOnly() = !cameraEnabled

    fun getExistingSession() = existingSession
    fun setExistingSession(value: String?) { existingSession = value }

    fun getWhoCalledMe() = whoCalledMe
    fun setWhoCalledMe(value: String) { whoCalledMe = value }

    fun isTrialClass() = trialClass
    fun setTrialClass(value: Boolean) { trialClass = value }

    fun getAgora() = agora
    fun setAgora(value: Int) { agora = value }

    fun getLiveSessionId() = liveSessionId
    fun setLiveSessionId(id: Int) { liveSessionId = id }

    /** The permissions of the list that are asked for together. */
    fun permissionsFor(vararg permissions: String): Array<String> = arrayOf(*permissions)
}
