package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.source.analytics.ExoErrorType
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.events.ChatDisabledEvent
import co.valmera.app.ui.antmedia.events.ChatEnabledEvent
import co.valmera.app.ui.antmedia.events.TutorMicMutedEvent
import co.valmera.app.ui.antmedia.events.TutorMicUnmutedEvent
import co.valmera.app.ui.antmedia.events.TutorVideoDisabledEvent
import co.valmera.app.ui.antmedia.events.TutorVideoEnabledEvent
import co.valmera.app.ui.antmedia.ui.session.HandRaiseStatus
import co.valmera.app.ui.antmedia.ui.session.hms.HmsHolder
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.utils.dialogs.HandRaiseDialog
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.utils.isNotNullAndNotEmpty
import co.valmera.app.ui.common.utils.visible
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import org.json.JSONObject

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {

    var isRejoining: Boolean = false
    var cameraSwitching: Boolean = false
    var classStarted: Boolean = false
    var isMicDisabled: Boolean = false
    var isVideoPaused: Boolean = false

    var sessionStartTime: Long = 0L
    var isTutor: Boolean = false
    var okDialog: AlertDialog? = null
    var chatSubscription: AlertDialog? = null
    var endDialog: AlertDialog? = null

    var serviceConnection: ServiceConnection? = null

    var isHideScheduled = false  // Flag to prevent multiple hide scheduling

    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isPlayerReady = false
    var videoDisabled = false

    fun logAudioError(e: Exception?, showMessage: Boolean) {
        if (showMessage) showToastRes(R.string.label_audio_error_live_error)
        val map = hashMapOf<String, Any>(
            "class_started" to classStarted,
            "is_agora" to (agoraMode ?: -1),
        )

        val hmssdk = HmsHolder.getHmsSDK()
        val room = hmssdk?.room
        // The streaming flag is added only when the SDK, its room and the HLS state all exist.
        if (room != null) {
            val data = room.hlsStreamingState
            if (data != null) {
                map["hms_streaming_state"] = data.running
            }
        }

        // Log.getStackTraceString returns an empty string for a null throwable, so e may be null
        // here.
        val stackTrace = Log.getStackTraceString(e)
        val json = JSONObject()
        json.put("stackTrace", stackTrace)
        map["exception"] = json
        map["error_type"] = ExoErrorType.EXO_ERR_TYPE_AUDIO
        // With no exception or no message, toString() stores the text "null" rather than leaving
        // the key out, so the analytics map never holds a null value.
        map["ex_msg"] = e?.message.toString()
        map["ex_c_msg"] = e?.cause?.message.toString()

        AnalyticsTracker.trackEvent("live_error", map, this)
        ErrorLogger.logException(e)
    }

    var currentIndex = -1
    var selectedIndex = -1

    // ----------------- Constants and Variables ---------------------
    // Duration (in milliseconds) for which controls remain visible before auto-hiding
    var timeoutMillis: Long = 7000L

    var logMessages: List<String> = ArrayList()

    var exoPlayerUrl = ""

    var agoraMode: Int? = -1

    fun loadBlockedPackages() {
        val sharedPrefs: SharedPreferences =
            getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val json: String? = sharedPrefs.getString("packages", null)

        // A missing or empty preference skips the callback; a parse failure is logged to
        // Crashlytics and the callback is not called either.
        if (json.isNotNullAndNotEmpty()) {
            try {
                val type: Type = object : TypeToken<ArrayList<String>>() {}.type
                // The TypeToken makes Gson build an ArrayList, which the cast below relies on.
                val packages: MutableList<String> = Gson().fromJson(json, type)
                onBlockedPackagesFetched(packages as ArrayList<String>)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(
                    e.message ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795"
                )
            }
        }
    }

    fun observeChatCount() {
        Logger.d("@@LiveSessionActivity", "observeChatCount: ")
        SessionHolder.getInstance().getChatCount().observe(this) { chatCount ->
            onChatCountChanged(chatCount)
        }
    }

    fun reportError(error: ExoPlaybackException, showMessage: Boolean) {
        Logger.d("@@LiveSessionActivity", "reportError")

        if (showMessage)
            // The user sees "10" followed by the ExoPlayer error type, e.g. TYPE_SOURCE (0) shows
            // "100" and TYPE_REMOTE (3) shows "103".
            showToast(getString(R.string.label_error_live_error, "10${error.type}"))

        val map = hashMapOf<String, Any>(
            "class_started" to classStarted,
            "is_agora" to (agoraMode ?: -1),
        )

        val hmssdk = HmsHolder.getHmsSDK()
        val room = hmssdk?.room
        if (room != null) {
            val data = room.hlsStreamingState
            if (data != null) {
                map["hms_streaming_state"] = data.running
            }
        }

        val stackTrace = Log.getStackTraceString(error)
        Logger.d("@@LiveSessionActivity", "2. stackTrace: $stackTrace")
        val json = JSONObject()
        json.put("stackTrace", stackTrace)
        map["exception"] = json

        // Each branch reads the typed accessor matching error.type; TYPE_REMOTE has no wrapped
        // exception, so the error itself is used.
        when (error.type) {
            ExoPlaybackException.TYPE_RENDERER -> {
                map["error_type"] = ExoErrorType.EXO_ERR_TYPE_RENDERER.name
                map["ex_msg"] = error.rendererException.message.toString()
                map["ex_c_msg"] = error.rendererException.cause?.message.toString()
            }

            ExoPlaybackException.TYPE_SOURCE -> {
                map["error_type"] = ExoErrorType.EXO_ERR_TYPE_SOURCE.name
                map["ex_msg"] = error.sourceException.message.toString()
                map["ex_c_msg"] = error.sourceException.cause?.message.toString()
            }

            ExoPlaybackException.TYPE_UNEXPECTED -> {
                map["error_type"] = ExoErrorType.EXO_ERR_TYPE_UNEXPECTED.name
                map["ex_msg"] = error.unexpectedException.message.toString()
                map["ex_c_msg"] = error.unexpectedException.cause?.message.toString()
            }

            ExoPlaybackException.TYPE_REMOTE -> {
                map["error_type"] = ExoErrorType.EXO_ERR_TYPE_REMOTE.name
                map["ex_msg"] = error.message.toString()
                map["ex_c_msg"] = error.cause?.message.toString()
            }
        }

        AnalyticsTracker.trackEvent("live_error", map, this)
        ErrorLogger.logException(error)
    }

    fun checkTutorMetaData(tutorMetaData: String?) {
        Logger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        val isMetaValid = tutorMetaData?.isNotEmpty()
        // A JSON parse failure is only logged, and any status value other than the exact strings
        // below is ignored.
        if (isMetaValid!!) {
            try {
                val hmsMetaData = Gson().fromJson(tutorMetaData, HMSMetaData::class.java)
                if (hmsMetaData.micStatus == "TUTOR_MIC_MUTED") {
                    SessionHolder.getInstance().getSessionEvents().removeEvent(TutorMicMutedEvent())
                } else if (hmsMetaData.micStatus == "TUTOR_MIC_UNMUTED") {
                    SessionHolder.getInstance().getSessionEvents().removeEvent(TutorMicUnmutedEvent())
                }
                if(hmsMetaData.videoStatus == "TUTOR_VIDEO_ENABLED") {
                    SessionHolder.getInstance().getSessionEvents().removeEvent(TutorVideoEnabledEvent())
                } else if(hmsMetaData.videoStatus == "TUTOR_VIDEO_DISABLED") {
                    SessionHolder.getInstance().getSessionEvents().removeEvent(TutorVideoDisabledEvent())
                }
                // Chat events are removed only when the stored chat permission already agrees with
                // the tutor's metadata.
                if (hmsMetaData.chatStatus == "CHAT_ENABLED") {
                    if (SessionHolder.getInstance().isChatAllowed().get()) {
                        SessionHolder.getInstance().getSessionEvents().removeEvent(ChatEnabledEvent())
                    }
                } else if (hmsMetaData.chatStatus == "CHAT_DISABLED") {
                    if (!SessionHolder.getInstance().isChatAllowed().get()) {
                        SessionHolder.getInstance().getSessionEvents().removeEvent(ChatDisabledEvent())
                    }
                }

            } catch (exception: Exception) {
                Logger.e("@@LiveSessionActivity", "checkTutorMetaData: ERROR: ${exception.message}")
            }
        }
    }

    fun setStatusText2(status: String) {
        binding?.layoutControls?.tvStatus?.text = status

        if (isTutor) {
            // Periodic monitoring is started once, for the tutor only; the timer is updated on
            // every status change.
            if (!mLiveSessionViewModel.isSessionMonitored()) {
                monitorSessionPeriodically(status)
            }
        }
        updateSessionTimer(status)
    }

    fun restartExoPlayer() {
        Logger.d("@@LiveSessionActivity", "restartExoPlayer: exoPlayerURL: $exoPlayerUrl")
        releaseExoPlayer()
        initExoPlayer()
        // Both flags are cleared after the new player is created so that state from the released
        // player does not carry over.
        isPlayerReady = false
        videoDisabled = false
    }

    fun setStatusVisibility(hidden: Boolean) {
        binding?.layoutControls?.tvStatusLabel?.let { if (hidden) it.gone() else it.visible() }
    }

    fun requestRequiredPermissions() {
        // The entries of logMessages are passed as the permission names; results come back with
        // request code 16.
        ActivityCompat.requestPermissions(this, logMessages.toTypedArray(), 16)
    }

    fun showMicStatus() {
        // The mic icon is shown only when the tutor has not muted the student and the mic is
        // allowed; otherwise the icon is left as is.
        if (!mLiveSessionViewModel.isMutedByTutor()) {
            if (mLiveSessionViewModel.isMicAllowed()) {
                // Launched on Main so this can be called from SDK callbacks that are not on the UI
                // thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    binding?.layoutControls?.ivMic?.visible()
                    binding?.layoutControls?.ivMic?.setImageDrawable(
                        ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme)
                    )
                    binding?.layoutControls?.ivMic?.isClickable = true
                }
            }
        }
    }

    fun restoreSessionUi() {
        // Local paused/disabled flags are re-applied after a rejoin before the view model syncs
        // the rest of the state, which always runs last.
        if (isVideoPaused) {
            runOnUiThread { showPausedVideoLabel() }
        }
        if (isMicDisabled) {
            mLiveSessionViewModel.setMicDisabled(isMicDisabled)
            runOnUiThread { showMicDisabledToast() }
        }
        mLiveSessionViewModel.syncSessionState()
    }

    fun hideVideoBottomTopViews() {
        Logger.d("@@LiveSessionActivity", "hideVideoBottomTopViews: ")
        // Only one hide may be pending; every path inside the posted block clears the flag so a
        // later call can schedule again.
        if (!isHideScheduled) {
            isHideScheduled = true
            // Runs once after timeoutMillis, 7000 ms by default.
            postDelayed({
                // Keep the views while a fragment, the chat or the bitrate menu is on screen
                if (supportFragmentManager.backStackEntryCount <= 0 && !isChatOpen()) {
                    if (!::bitratePopupMenu.isInitialized) {
                        isHideScheduled = false
                        return@postDelayed
                    }
                    if (!bitratePopupMenu.getPopupWindow().isShowing) {
                        isHideScheduled = false
                        return@postDelayed
                    }
                }
                if (isControlsShowing() && isTutorConnected()) {
                    triggerDismissPoll()
                }
                setControlsVisible(false)
                isHideScheduled = false
            }, timeoutMillis)
        }
    }

    fun resetHandRaiseOnReconnection() {
        Logger.d("@@LiveSessionActivity", "resetHandRaiseOnReconnection")
        Logger.d("@@LiveSessionActivity", "onJoin: existing session")
        val peers = HmsHolder.getHmsSDK()?.getPeers()
        val role = mLiveSessionViewModel.getViewerRole()
        peers?.forEach { peer ->
            Logger.d("@@LiveSessionActivity", "onJoin: checking for ${peer.name}")
            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()
            // Gson returns null for a null metadata string, so peers without metadata are skipped
            // by the let below.
            val userObj = gson.fromJson(peer.metadata, HmsStudentMetaData::class.java)
            userObj?.let {
                Logger.d("@@LiveSessionActivity", "onJoin: metaData for ${peer.name} is ${userObj.handraiseStatus}")
                if (userObj.handraiseStatus == HandRaiseStatus.HR_REQ_ACC_WITHDRAW.name ||
                    userObj.handraiseStatus == HandRaiseStatus.HR_ACC.name
                ) {
                    Logger.d("@@LiveSessionActivity", "onJoin: inside = changing role")
                    // Only peers whose hand raise is HR_REQ_ACC_WITHDRAW or HR_ACC are moved, to
                    // the role from getViewerRole(); role!! is reached only when such a peer
                    // exists.
                    HmsHolder.getHmsSDK()?.changeRole(
                        peer,
                        role!!, true,
                        object : HMSActionResultListener {
                            override fun onSuccess() {
                                Logger.d("@@LiveSessionActivity", "onSuccess: ${peer.name}")
                            }

                            override fun onError(error: HMSException) {
                                Logger.d("@@LiveSessionActivity", "onError: ${error.description}")
                            }
                        })
                }
            }
        }
    }

    fun showMessage(message: String?) = runOnUiThread { showNetworkFailure(message) }
    fun initEventListeners() {
        Logger.d("@@LiveSessionActivity", "initEventListeners: ")
        // Posting defers resetUiState until the current main-thread message has finished.
        Handler(Looper.getMainLooper()).post {
            resetUiState()
        }
    }

    fun resetReconnectFlag() {
        cameraSwitching = false
    }

    fun observeError() {
        Logger.d("@@LiveSessionActivity", "observeError: ")
        // The dialogs are built before the observers attach, so a LiveData value delivered right
        // away can already use them.
        okDialog = createOkDialog()
        chatSubscription = buildExitRetryDialog()
        endDialog = buildLeaveRetryDialog()
        // Observers are bound to this activity's lifecycle and stop when it is destroyed.
        mLiveSessionViewModel.getErrorMessage().observe(this) { error ->
            showErrorDialog(error)
        }
        mLiveSessionViewModel.getJoinErrorMessage().observe(this) { error ->
            showJoinErrorDialog(error)
        }
        mLiveSessionViewModel.getErrorResponses().observe(this) { error ->
            onSessionErrorResponse(error)
        }
    }


    fun showEndSessionDialog() {
        HandRaiseDialog.Companion.onShowDialog(
            getString(R.string.end_session),
            getString(R.string.continue_session),
            getString(R.string.no_attendees_warning),
            getString(R.string.no_attendees_have_joined_your_live_session),
        ).apply {
            setDialogListener(object : ConfirmCallback {
                override fun onCancel() {
                    dismiss()
                }

                override fun onConfirm() {
                    // The leave runs 1000 ms later; the dialog is dismissed immediately.
                    scheduleLeave(1000L)
                    dismiss()
                }

            })
        }.show(supportFragmentManager, getString(R.string.no_attendees_warning))
    }
}
