package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.ServiceConnection
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.live.session.hms.sdk.HmsSdkManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.HarmfulAppsCheckCallbacks
import co.valmera.app.utils.Logger
import co.valmera.app.helpers.PackageChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var binding: LiveSessionBinding? = null

    private var serviceConnection: ServiceConnection? = null
    private var mediaProjectionManager: MediaProjectionManager? = null

    private var exitDialog: androidx.appcompat.app.AlertDialog? = null
    private var infoDialog: androidx.appcompat.app.AlertDialog? = null

    private var selectedIndex = -1
    private var currentIndex = -1

    private var isTutor: Boolean = false
    private var hlsUrl: String? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var cameraSwitching: Boolean = false
    private var isScreenSharing: Boolean = false
    private var micMuted: Boolean = false

    private var sessionTimer: ConfirmDialog? = null

    var videoDisabled: Boolean = false

    
    @SuppressLint("ClickableViewAccessibility")
    fun setClickListeners() {
        binding?.tvLeave?.setOnClickListener(this)
        binding?.tvChat?.setOnClickListener(this)

        binding?.tvParticipants?.setOnClickListener(this)
        binding?.tvPolls?.setOnClickListener(this)

        binding?.layoutControls?.tvMic?.setOnClickListener(this)
        binding?.layoutControls?.ivMic?.setOnClickListener(this)
        binding?.layoutControls?.tvCamera?.setOnClickListener(this)
        binding?.layoutControls?.ivCamera?.setOnClickListener(this)
        binding?.layoutControls?.tvScreenShare?.setOnClickListener(this)
        binding?.layoutControls?.ivScreenShare?.setOnClickListener(this)
        binding?.layoutControls?.ivSwitchCamera?.setOnClickListener(this)
        binding?.layoutControls?.tvSettings?.setOnClickListener(this)
        binding?.layoutControls?.ivSettings?.setOnClickListener(this)
        binding?.layoutControls?.ivMore?.setOnClickListener(this)

        binding?.ivBack?.setOnClickListener(this)
        binding?.tvRaiseHand?.setOnClickListener(this)
        binding?.layoutControls?.ivResumeStream?.setOnClickListener(this)

        binding?.layoutBottomBar?.ivClose?.setOnClickListener(this)
        binding?.layoutBottomBar?.tvCancel?.setOnClickListener(this)
        binding?.layoutBottomBar?.tvConfirm?.setOnClickListener(this)

        // Create gesture detector
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                Logger.d("@@LiveSessionActivity","onDoubleTap: ${e?.action}")
                val isBottomSheetHidden = binding?.fragmentContainer?.visibility == View.GONE
                val isBroadcastingMessageDisplayed = binding?.layoutBroadcastMessage?.visibility == View.GONE
                // A double tap only acts when both the side fragment container and the broadcast
                // message layout are GONE. It still returns true, so the gesture is consumed even
                // when ignored.
                if (isBottomSheetHidden && isBroadcastingMessageDisplayed) {
                    onVideoDoubleTapped()
                }
                return true
            }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                Logger.d("@@LiveSessionActivity","onSingleTapUp: ")
                // Every single tap also hides the keyboard.
                onVideoSingleTapped()
                hideKeyboard()
                return super.onSingleTapUp(e)
            }
        })

        // Set up touch listener for the layout to detect double tap
        binding?.layoutVideoContainer?.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }


    fun showSideMenuFragment(fragment: Fragment) {
        Logger.d("@@LiveSessionActivity","showSideMenuFragment: ")
        // This works as a toggle: a hidden container gets the fragment and is shown, while a
        // visible one goes to fg().
        val isFragmentHidden = binding?.fragmentContainer?.visibility == View.GONE
        if (isFragmentHidden) {
            Logger.d("@@LiveSessionActivity","showSideMenuFragment: showing fragment")
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
            binding?.fragmentContainer?.let { ViewUtils.show(it) }
        } else {
            Logger.d("@@LiveSessionActivity","showSideMenuFragment: disposing fragment")
            fg()
        }
        // Layout is re-applied for the current orientation after the container's visibility may
        // have changed.
        handleOrientationChange(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

    private var isConnected = false
    var isEnded = false

    var startTime = 0L
    private lateinit var sessionMode: String
    private var isAudioOnly: Boolean = false
    private var isActivityVisible = false

    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)

        // The check runs on the main dispatcher in a new MainScope. The callback ignores the
        // result.
        MainScope().launch {
            val callback = object : HarmfulAppsCheckCallbacks{
                override fun onDataReceived() {
                }
            }
            val packageChecker = PackageChecker(this@LiveSessionActivity)
            packageChecker.checkBlockedPackages(blockedPackages, callback)
        }
    }

    fun showTimeExceedDialog() {
        val confirmSessionEndListener: ConfirmDialog.ConfirmDialogListener = object : ConfirmDialog.ConfirmDialogListener {
            override fun onPositiveClick(tag: Int) {
                getSessionManager()?.dismiss()
            }

            override fun onNegativeClick(tag: Int) {}
        }

        val sessionEndMessage = getString(R.string.time_exceed_warning)
        val sessionEndTitle = getString(R.string.live_class_ended)

        sessionTimer =
            ConfirmDialog(
                this,
                1,
                R.drawable.ic_timeelapse_dialog,
                sessionEndMessage,
                sessionEndTitle,
                getString(R.string.end_session),
                confirmSessionEndListener,
                false,
                ""
            )
        // With cancel and outside-touch disabled, the positive button, which dismisses the session
        // manager, is the only way out.
        sessionTimer?.setCancelable(false)
        sessionTimer?.setCanceledOnTouchOutside(false)
        if (sessionTimer?.isShowing == false) {
            sessionTimer?.show()
        }
    }

    fun initHmsSdk(token: String) {
        Logger.d("@@LiveSessionActivity","initHmsSdk: ")
        var metaData: HMSMetaData? = null

        val hmsSdkManager = HmsSdkManager
        // A new SDK instance is built on every call and stored in the shared HmsSdkManager before
        // any state is pushed to it. The join below goes through getHmsSdk() with a safe call, so
        // if the manager returns null the join is skipped silently.
        hmsSdkManager.setHmsSdk(HMSSDK.Builder(this).setTrackSettings(buildTrackSettings()).build())

        if (isTutor) {
            // These labels mirror the flags as they are at join time. For example, micMuted =
            // false and videoDisabled = true give "TUTOR_MIC_UNMUTED" and "TUTOR_VIDEO_DISABLED".
            val micState: String = if (!micMuted) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
            val videoState: String = if (!videoDisabled) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
            val chatEnabled: String = if (!hmsSdkManager.isChatDisabled()) "CHAT_ENABLED" else "CHAT_DISABLED"

            // This passes the same flags used for the metadata, so the manager's tutor state
            // matches what peers receive on join.
            hmsSdkManager.updateTutorState(micMuted, videoDisabled, hmsSdkManager.isChatDisabled(), getDataManager().getUserName())

            metaData = HMSMetaData(
                chatState = chatEnabled,
                micState = micState,
                videoState = videoState
            )

            if(ViewUtils.isNotNullOrEmpty(hlsUrl)) {
                // lifecycleScope ties the message to this activity's lifecycle.
                lifecycleScope.launch(Dispatchers.Main) {
                    val message = getString(R.string.your_live_session_is_starting_soon)
                    showStatusMessage(message)
                }
            }

        } else {

            val message = getString(R.string.your_live_session_is_starting_soon)

            showTutorMessage(message)

            if (ViewUtils.isNotNullOrEmpty(hlsUrl)) {
                // A student starts HLS playback only when a URL is present and the stream is not
                // paused. The `!!` relies on the non-empty check above it.
                if (!mLiveSessionViewModel.isStreamPaused()) {
                    startPlayback(hlsUrl!!)
                }
            }

            // When paused, playback is not started and the resume button is shown instead, so the
            // user can start the stream.
            if (mLiveSessionViewModel.isStreamPaused()) {
                binding?.layoutControls?.ivResumeStream?.let { ViewUtils.show(it) }
            }
        }
        Logger.d("@@LiveSessionActivity","joinHMSSession: token: $token")
        // Only tutors carry metadata, serialized to JSON with Gson; students join with the
        // two-argument config. The user id is turned into a string for the peer identifier.
        val config =
            metaData?.let { HMSConfig("${getDataManager().getUserId()}", token, Gson().toJson(it)) }
                ?: HMSConfig("${getDataManager().getUserId()}", token)
        hmsSdkManager.getHmsSdk()?.join(config, this)
    }

    fun observeInternetConnection() {
        Logger.d("@@LiveSessionActivity", "observeInternetConnection: ")
        mLiveSessionViewModel.getNetworkMonitor()?.connectionLiveData?.observe(this) { connected ->
            if (connected == true) {
                // This guard makes repeated `true` emissions flip the flag and log only once per
                // reconnection.
                if (!isConnected) {
                    isConnected = true
                    Logger.d("@@LiveSessionActivity", "Internet Connected")
                }
            } else {
                // Any value other than `true`, including null, is treated as disconnected.
                isConnected = false
                runOnUiThread {
                    if (ViewUtils.isVisible(binding?.layoutNoInternet)) {
                        binding?.layoutNoInternet?.let { ViewUtils.show(it) }
                    }
                }
                Logger.d("@@LiveSessionActivity", "Internet Disconnected")
            }
        }
    }
}
