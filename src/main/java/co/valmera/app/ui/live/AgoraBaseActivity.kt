package co.valmera.app.ui.live

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.live.stats.StatsManager
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.Logger
import com.google.android.material.snackbar.Snackbar
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration

/** What an Agora room screen hears from the RTC engine, on the main thread; each does nothing unless overridden. */
interface RtcEventListener {
    fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {}
    fun onUserJoined(uid: Int, elapsed: Int) {}
    fun onUserOffline(uid: Int) {}
    fun onUserAudioStarted(uid: Int) {}
    fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {}
    fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {}
    /** 0: the user's video stopped; 1: it is starting again. */
    fun onRemoteVideoStateChanged(uid: Int, state: Int) {}
    fun onNetworkQuality(uid: Int, uplinkQuality: Int, downlinkQuality: Int) {}
    fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) {}
    fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats?) {}
    fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats?) {}
    fun onError(err: Int) {}
    fun onStatusMessage(message: String?) {}
}

/**
 * Base of the Agora room screens: owns the RTC engine (created for the room's app id, joined to its
 * channel), the video views it draws in, the stats of each user, and the room's flags (tutor or
 * student, video mode, aspect ratio, face detection). The engine's callbacks reach every listener
 * added, the screen itself first.
 */
abstract class AgoraBaseActivity : BaseActivity(), RtcEventListener {

    var isTutor = false
    /** 1: students' videos are shown (mode 1); 0: students are heard only. */
    var showVideoFlag = AppConstants.YesNo.NO.value
    var showAspectRatioFlag = AppConstants.YesNo.YES.value
    var faceDetectionFlag = AppConstants.YesNo.YES.value
    var cameraProfileMobileFlag: String? = null

    private var rtcEngine: RtcEngine? = null
    private val listeners = mutableListOf<RtcEventListener>()
    private val surfaces = HashMap<Int, SurfaceView>()
    private val remoteStats = StatsManager()
    private val remoteStatsStudent = StatsManager()
    private var aspectRatioFlag = 1
    private var faceDetectionEnabled = false
    private var leftChannel = false
    private var renderUid = 0

    private val engineHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) = each { it.onJoinChannelSuccess(channel, uid, elapsed) }
        override fun onUserJoined(uid: Int, elapsed: Int) = each { it.onUserJoined(uid, elapsed) }
        override fun onUserOffline(uid: Int, reason: Int) = each { it.onUserOffline(uid) }
        override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) = each { it.onFirstLocalVideoFrame(width, height, elapsed) }
        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
            renderUid = uid
            each { it.onFirstRemoteVideoDecoded(uid, width, height, elapsed) }
        }
        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            if (state == Constants.REMOTE_VIDEO_STATE_STOPPED || state == Constants.REMOTE_VIDEO_STATE_STARTING) {
                each { it.onRemoteVideoStateChanged(uid, state) }
            }
        }
        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            if (state == Constants.REMOTE_AUDIO_STATE_STARTING) each { it.onUserAudioStarted(uid) }
        }
        override fun onUserMuteVideo(uid: Int, muted: Boolean) = each { it.onStatusMessage("user $uid video muted: $muted") }
        override fun onUserMuteAudio(uid: Int, muted: Boolean) = each { it.onStatusMessage("user $uid audio muted: $muted") }
        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) = each { it.onNetworkQuality(uid, txQuality, rxQuality) }
        override fun onRtcStats(stats: RtcStats?) = each { it.onRtcStats(stats) }
        override fun onLocalVideoStats(stats: LocalVideoStats?) = each { it.onLocalVideoStats(stats) }
        override fun onRemoteAudioStats(stats: RemoteAudioStats?) = each { it.onRemoteAudioStats(stats) }
        override fun onError(err: Int) = each { it.onError(err) }
    }

    private fun each(call: (RtcEventListener) -> Unit) {
        runOnUiThread {
            if (leftChannel) return@runOnUiThread
            listeners.toList().forEach(call)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listeners.add(this)
    }

    override fun onDestroy() {
        if (!leftChannel) {
            rtcEngine?.leaveChannel()
            RtcEngine.destroy()
        }
        super.onDestroy()
    }

    fun addRtcEventHandler(listener: RtcEventListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeRtcEventHandler(listener: RtcEventListener) {
        listeners.remove(listener)
    }

    /** Creates the engine for the room's app id: live broadcasting with video, sized by the camera profile. */
    fun initRtcEngine(appId: String) {
        try {
            rtcEngine = RtcEngine.create(applicationContext, appId, engineHandler)
        } catch (e: Exception) {
            Logger.e("AgoraBaseActivity", "No RTC engine: ${e.message}")
            return
        }
        rtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        rtcEngine?.enableVideo()
        val dimensions = LiveConstants.getVideoDimensions()[getVideoConfig()!!.getDimensionIndex()]
        rtcEngine?.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                dimensions, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
            )
        )
    }

    fun getRtcEngine(): RtcEngine? = rtcEngine

    fun joinRtcChannel(channelName: String, token: String, uid: Int) {
        leftChannel = false
        val result = rtcEngine?.joinChannel(token, channelName, null, uid) ?: -1
        if (result != 0) Logger.e("AgoraBaseActivity", "Could not join $channelName: $result")
    }

    fun setLeftChannel(left: Boolean) {
        leftChannel = left
    }

    fun getVideoConfig(): VideoConfig? = LiveConstants.videoConfig(cameraProfileMobileFlag)

    /** 1 when students' videos are shown, else 0. */
    fun getMode(): Int = showVideoFlag

    /** A view the user's video is drawn in (uid 0 and local: the camera's preview). */
    fun createVideoSurface(uid: Int, isLocal: Boolean): SurfaceView {
        val surface = RtcEngine.CreateRendererView(this)
        surface.setZOrderMediaOverlay(isLocal)
        if (isLocal) {
            rtcEngine?.setupLocalVideo(VideoCanvas(surface, Constants.RENDER_MODE_HIDDEN, 0))
        } else {
            rtcEngine?.setupRemoteVideo(VideoCanvas(surface, aspectRatioFlag, uid))
        }
        surfaces[uid] = surface
        return surface
    }

    fun removeVideoSurface(uid: Int, isLocal: Boolean) {
        surfaces.remove(uid)
        if (!isLocal) rtcEngine?.setupRemoteVideo(VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid))
    }

    /** low: the small stream, which saves bandwidth. */
    fun setRemoteVideoType(uid: Int, low: Boolean) {
        rtcEngine?.setRemoteVideoStreamType(uid, if (low) 1 else 0)
    }

    fun getRemoteStats(): StatsManager? = remoteStats

    fun getRemoteStatsStudent(): StatsManager? = remoteStatsStudent

    /** 1: video fills its view (cropped); 2: it fits whole. */
    fun getAspectRatioFlag(): Int = aspectRatioFlag

    fun setAspectRatioFlag(flag: Int) {
        aspectRatioFlag = flag
    }

    /** The user whose video the aspect ratio applies to: the latest remote video shown. */
    fun getRenderUid(): Int = renderUid

    fun getMirrorMode(): Int = Constants.VIDEO_MIRROR_MODE_AUTO

    fun getFaceDetectionEnabled(): Boolean = faceDetectionEnabled

    fun setFaceDetectionEnabled(enabled: Boolean) {
        faceDetectionEnabled = enabled
    }

    fun permissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** The screen is mirrored to another display (a recorder or a cast), which the class may not be. */
    fun isRecordingStarted(): Boolean {
        val displays = (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays
        return displays.size > 1
    }

    fun showRecordingWarning() {
        Toast.makeText(this, getString(R.string.kindly_avoid_recording_video_to_continue_watching), Toast.LENGTH_LONG).show()
        finish()
    }

    /** Called on each resume while no recording is found. */
    open fun onPermissionGranted() {}

    /** Logs an RTC event of the room (network speed, errors) with the channel and user. */
    fun sendRtcEvent(channelName: String?, userId: Int, eventName: String, bundle: Bundle) {
        Logger.d("AgoraBaseActivity", "$eventName in $channelName by $userId: $bundle")
    }

    fun showSnackbarToast(message: String) {
        val root = findViewById<View>(android.R.id.content) ?: return
        Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show()
    }

    fun showToastMessage(@StringRes message: Int) {
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show()
    }

    fun isNetworkAvailable(): Boolean = isNetworkConnected()
}
