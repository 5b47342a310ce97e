package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.os.Build
import android.os.CountDownTimer
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.pip.PipGlobalState
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.utils.permissions.storage.StorageHelper
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import org.webrtc.RendererCommon
import javax.inject.Inject

class LiveSessionActivity :
    BaseActivity(),
    Player.Listener,
    MediaSourceFactory,
    HMSUpdateListener,
    View.OnClickListener {

    private var classStarted = false
    private var snackbar: Snackbar? = null

    private var isMute = false

    var logMessages: MutableList<String> = ArrayList()

    private var reconnecting = false
    private var connectionLost = false

    private var isActivityVisible = false

    var binding: LiveSessionBinding? = null

    private lateinit var liveSessionViewModel: LiveSessionViewModel

    var currentParticipantRole: Int = 1

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    lateinit var userName: String

    private var lastSessionName: String? = null

    var isTutor = false
    var selectedIndex = -1
    var currentIndex = -1

    var videoDisabled = false
    var isAudioOnly = false

    var disconnectingDialog: DisconnectingDialog? = null

    private var snackbarMessage = ""

    fun setupDependencies() {
        Logger.d("@@LiveSessionActivity", "setupDependencies: ")
        activityComponent.inject(this)
        val isTutorUser = dataManager.userType == AppConstants.UserType.TUTOR.value
        isTutor = isTutorUser
        // Tutors get role 0, everyone else role 1
        currentParticipantRole = if (isTutorUser) 0 else 1
        // Despite its name, this list holds the runtime permissions to request. Only tutors need
        // the camera. From Android P the storage permission comes before READ_PHONE_STATE; below P
        // the order is reversed.
        logMessages =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (dataManager.userType == AppConstants.UserType.TUTOR.value) {
                    mutableListOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                    )
                } else {
                    mutableListOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                    )
                }
            } else {
                if (dataManager.userType == AppConstants.UserType.TUTOR.value) {
                    mutableListOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                } else {
                    mutableListOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }
        // When StorageHelper says so, the write permission is swapped for the read permission and
        // the list keeps the same length.
        if (StorageHelper.useReadStorage()) {
            logMessages.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            logMessages.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so it is requested
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            logMessages.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    fun onStartSessionResponse() {
        Logger.d("@@LiveSessionActivity", "onStartSessionResponse: ")
        // only if first time
        if (!classStarted) {
            binding?.connectingLayout?.visibility = View.GONE
            binding?.connectingText?.visibility = View.GONE
            disconnectingDialog?.dismiss()
            showConnectionStatus(getString(R.string.connected))
            onClassStarted()
        }
        classStarted = true
        reconnecting = false
        connectionLost = false
        liveSessionViewModel.setConnecting(false)
        Logger.d("session recording ", liveSessionViewModel.recordingStatus())
        if (!connectionLost) {
            liveSessionViewModel.checkRecording()
        }
        liveSessionViewModel.onSessionStarted()
    }

    fun onPeerJoined(peerCount: Int, peer: HMSPeer) {
        // A user who joins again arrives as a new peer with the same customerUserID. The old entry
        // is removed first, so the participant is not listed twice.
        SessionHolder.getInstance().getParticipants().forEach {
            Logger.d(
                "@@LiveSessionActivity",
                "onPeerUpdate: PEER_JOINED: connid: ${it.connectionID}; cid: ${peer.customerUserID}; pid: ${peer.peerID}"
            )
            if (it.hmsUniqueID == peer.customerUserID) {
                Logger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: ${it.name}; pid: ${it.hmsPeer?.peerID}"
                )
                Logger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: connID: ${it.connectionID}; huid: ${it.hmsUniqueID}; uid: ${it.uniqueID}"
                )

                SessionHolder.getInstance().onParticipantLeft(
                    Events(
                        it.connectionID.toString(),
                        it.uniqueID.toString(),
                        "",
                        0,
                        false,
                        peerCount,
                        it.name.toString(),
                        ""
                    )
                )

                Logger.d(
                    "@@LiveSessionActivity",
                    "participantJoinedSession: metaData: ${peer.metadata}: previous meta:${it.studentMetaData}"
                )
                // If the stale entry held an accepted hand raise, the hand-raise state is cleared
                // because that peer entry is gone.
                if (it.studentMetaData?.handraiseStatus == HandraiseStatus.HR_ACC.name) {
                    liveSessionViewModel.setHandRaiseActive(false)
                }
            }
        }

        // The tutor flag depends on an exact match with the role name "tutor". The customerUserID
        // is passed twice, matching the hmsUniqueID used for the duplicate check above.
        SessionHolder.getInstance().onParticipantJoined(
            JoinSession(
                peer.peerID,
                peer.hmsRole.name == "tutor",
                peer.customerUserID.toString(),
                peer.name,
                "",
                "",
                "",
                peer.customerUserID.toString()
            ),
            peer
        )
    }

    fun onRejoined() {
        Logger.d(
            "@@LiveSessionActivity",
            "onRejoined: audio ${isMute} & isMute ${PipGlobalState.getHmsSdk()?.localPeer?.audioTrack?.isMute}"
        )
        postDisposeOnUi()

        // undo the modifications of connection lost
        if (snackbar?.K() == true && snackbarMessage == getString(R.string.no_internet_error)) {
            snackbar?.w()
        }
        // Local mute states are applied again from the locally kept flags after the rejoin.
        PipGlobalState.getHmsSdk()?.localPeer?.audioTrack?.setMute(isMute)
        PipGlobalState.getHmsSdk()?.localPeer?.videoTrack?.setMute(videoDisabled)
        // The signal is flipped instead of set, so its value changes on every rejoin and observers
        // see each one.
        PipGlobalState.setRejoinSignal(!PipGlobalState.getRejoinSignal())
    }

    fun setSessionName(sessionMessage: String?) {
        // A null message leaves the current session name unchanged.
        if (sessionMessage != null) {
            liveSessionViewModel.updateSessionName(sessionMessage)
        }
    }

    fun setVolumeControl() {
        Logger.d("@@LiveSessionActivity", "setVolumeControl: ")
        // The root tag acts as a visibility flag. A missing tag counts as hidden, so the first
        // call shows the control.
        if (binding?.volumeControl?.root?.tag == true) {
            binding?.volumeControl?.root?.tag = false
            binding?.volumeControl?.root?.let { it1 -> ViewUtils.hide(it1) }
        } else {
            binding?.volumeControl?.root?.tag = true
            binding?.volumeControl?.root?.let { it1 -> ViewUtils.show(it1) }
        }
    }

    fun setWebRtcScalingType() {
        Logger.d("@@LiveSessionActivity", "setWebRtcScalingType: current scaling: ${liveSessionViewModel.currentScalingType()}")

        // The video view is pinned to the container's start and end and fills its parent. The `!!`
        // throws if the container view is absent.
        binding?.videoView?.apply {
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = binding?.videoContainer?.id!!
            params.endToEnd = binding?.videoContainer?.id!!
            // Top, bottom and endToStart constraints are cleared so they do not fight the
            // MATCH_PARENT size.
            params.topToTop = ConstraintLayout.LayoutParams.UNSET
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            params.endToStart = ConstraintLayout.LayoutParams.UNSET
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams = params
        }

        // FIT and FILL switch with each other. Any other stored scaling value leaves the renderer
        // as it is.
        if (liveSessionViewModel.currentScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FIT.name) {
            liveSessionViewModel.updateScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
            binding?.webRtcRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            Logger.d("@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${liveSessionViewModel.currentScalingType()}")
            // A layout pass is requested so the new scaling type takes effect on the current frame
            // size.
            binding?.webRtcRenderer?.requestLayout()
        } else if (liveSessionViewModel.currentScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FILL.name) {
            liveSessionViewModel.updateScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT.name)
            binding?.webRtcRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            Logger.d("@@LiveSessionActivity", "setWebRtcScalingType: now set to: ${liveSessionViewModel.currentScalingType()}")
            binding?.webRtcRenderer?.requestLayout()
        }
    }

    fun toggleVideo() {
        if (liveSessionViewModel.canToggleVideo()) {
            // Switch the local video between paused and resumed after a short delay
            object : CountDownTimer(300, 150) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    val resumeVideo: Boolean
                    if (videoDisabled) {
                        resumeVideo = true

                        liveSessionViewModel.setVideoEnabled(true)
                        PipGlobalState.setVideoEnabled(true)
                        resumeLocalVideo()
                        binding?.bottomControls?.localVideoOn?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_video,
                                theme
                            )
                        )
                        binding?.videoStatusText?.visibility = View.GONE
                        binding?.videoOffLayout?.root?.let { it1 -> ViewUtils.hide(it1) }
                    } else {
                        resumeVideo = false
                        val viewModel = liveSessionViewModel
                        viewModel.setVideoEnabled(false)
                        PipGlobalState.setVideoEnabled(false)
                        binding?.videoStatusText?.let { it1 -> ViewUtils.hide(it1) }

                        binding?.bottomControls?.localVideoOn?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_video_of,
                                theme
                            )
                        )
                    }
                    val message = getString(if (resumeVideo) R.string.video_resumed else R.string.video_paused)

                    showActionMessage(
                        message,
                        if (resumeVideo) R.drawable.ic_new_video_on else R.drawable.ic_new_video_off
                    )
                    // videoDisabled changes only when the timer finishes. A second call within 300
                    // ms still reads the old value and toggles in the same direction.
                    videoDisabled = !resumeVideo
                }
            }.start()
        }
    }

    fun activityVisible(): Boolean {
        return isActivityVisible
    }
}
