/*
 * Reports a camera switch's outcome from the HMS SDK back to LiveSessionActivity. Failures go to
 * the activity's HMS exception handler with the switch-camera code. Success may refresh the poll
 * count and, in mode 1, mirror the local preview to match the active camera.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import co.valmera.app.data.hms.errors.HmsErrorCodes
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.utils.Logger
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import org.webrtc.SurfaceViewRenderer

class SwitchCameraListener(
    private val activity: LiveSessionActivity,
    private val refreshPollCount: Boolean
) : HMSActionResultListener {
    override fun onError(error: HMSException) {
        activity.handleHmsException(error, HmsErrorCodes.HMS_ERR_SWITCH_CAMERA)
        Logger.i("@@LiveSessionActivity", "switch Camera error: ${error.message}")
    }

    override fun onSuccess() {
        Logger.i("@@LiveSessionActivity", "switch Camera successFull")
        if (refreshPollCount) {
            // Recounted only when the listener was built with refreshPollCount true.
            activity.pollCount = ViewUtils.countOf(activity.participants)
        }
        if (activity.mLiveSessionViewModel.mode == 1) {
            // The null-safe chain gives null if the SDK, peer, track or settings is missing; null
            // differs from BACK, so the preview is then mirrored.
            val isFacingBack =
                SessionHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name ==
                        HMSVideoTrackSettings.CameraFacing.BACK.name
            // Only the front camera preview is mirrored
            if (isFacingBack) {
                activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView)
                    ?.setMirror(false)
            } else {
                activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView)
                    ?.setMirror(true)
            }
        }
    }
}
