package co.valmera.app.ui.antmedia.ui.session.activities

import android.net.Uri
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.bumptech.glide.Glide
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.analytics.events.ErrorType
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.extensions.invisible
import co.valmera.app.ui.common.utils.visible
import co.valmera.app.ui.live.network.NetworkUtils
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.live.session.feature.hms.HmsSessionManager
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {

    private var binding: LiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private lateinit var simpleExoplayer: SimpleExoPlayer

    private var micMuted: Boolean = false

    private var classStarted: Boolean = false

    internal var snackbar: Snackbar? = null

    private var elapsedTime: Long = 0L

    private var sessionStartTime: Long = 0L

    private var isAudioOnly: Boolean = false

    private var isTutorSession: Boolean = false

    private var bitratePopupMenu: AlertDialog? = null

    private var isPollPending2: Boolean = false

    private var handRaiseClicked: Boolean = false

    private var videoDisabled: Boolean = false

    private var streamType: String = "HLS"

    private var currentWindow = -1

    private var currentIndex = -1

    private var logMessages: MutableList<String> = ArrayList()

    private var agoraMode: Int? = -1

    fun hideMicStatus() {
        Logger.debug("@@LiveSessionActivity", "hideMicStatus: ")
        // The mic icon is only hidden for non-tutor sessions when the mic is disabled.
        if (!isTutorSession && !mLiveSessionViewModel.isMicEnabled()) {
            Logger.debug("@@LiveSessionActivity", "hideMicStatus: inside")
            // A zero delay still defers the view change until the current main-thread message
            // finishes.
            postDelayed({
                binding?.content?.micIcon?.gone()
                binding?.content?.micIcon?.isClickable = false
                binding?.content?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_mic_off,
                        theme
                    )
                )
            }, 0L)
        }
    }

    /**
     * agoraMode is sent as text, so the default -1 arrives as "-1" and null arrives as "null".
     */
    fun sendErrorEvent(exception: Exception?, errorType: ErrorType, description: String) {
        val error = hashMapOf<String, Any>(
            "errorType" to errorType.name,
            "classStarted" to classStarted,
            "isAgora" to agoraMode.toString(),
            "description" to description
        )
        // The streaming state is added only when the SDK, the room and the HLS state all exist.
        HmsSessionManager.getSdk()?.getRoom()?.hlsStreamingState?.let {
            error["hmsStreamingState"] = it.running
        }

        exception?.localizedMessage?.let { error["message"] = it }
        exception?.message?.let { error["localisedMsg"] = it }
        AnalyticsTracker.trackEvent("live_error", error, this)
    }

    fun preparePlayer(videoUrl: String) {
        Logger.debug("@@LiveSessionActivity", "preparePlayer: videoUrl: " + videoUrl)
        val videoUri = Uri.parse(videoUrl)
        val mediaSource: BaseMediaSource
        // The match is exact and case-sensitive, and every other value, including "hls", builds a
        // DASH source.
        if (streamType == "HLS") {
            mediaSource = buildHlsMediaSource(videoUri)
        } else {
            mediaSource = buildDashMediaSource(videoUri)
        }
        // The source has to be set before prepare(), or the player has nothing to load.
        simpleExoplayer.setMediaSource(mediaSource)
        simpleExoplayer.prepare()
    }

    fun showHideSessionControls() {
        Logger.debug("@@LiveSessionActivity", "showHideSessionControls: ")
        if (binding?.content?.root?.visibility == View.VISIBLE) {
            binding?.content?.root?.visibility = View.GONE
            binding?.content?.timerText?.invisible()
            binding?.footer?.root?.gone()
        } else {
            binding?.content?.root?.visibility = View.VISIBLE
            binding?.content?.root?.visibility = View.VISIBLE
            binding?.content?.timerText?.visible()
            if (binding?.footer?.root?.visibility == View.VISIBLE)
                binding?.footer?.root?.visible()
        }
    }

    fun refreshSessionUi() {
        toggleFullScreenAspectRatio()
        // If binding is null, the comparison is false, so overlay becomes true.
        val overlay = !(binding?.overlayLayout?.visibility == View.GONE
                && binding?.chatContainer?.visibility == View.GONE)
        setSnackbarClipToOutline(overlay)
    }

    fun updateOnUiThread() {
        // This posts to the main thread, so it can be called from background callbacks.
        runOnUiThread {
            hideNetworkLayout(this)
        }
    }

    fun trackScreenEvent(eventName: String, sessionId: String, batchCode: String) {
        try {
            val eventAttributes = HashMap<String, Any>()
            eventAttributes["screen_name"] = "live_class_screen"
            eventAttributes["session_id"] = sessionId
            eventAttributes["batch_code"] = batchCode
            // -1 means no tutor id, so the key is left out. Tracking failures are logged and never
            // reach the caller.
            if (mLiveSessionViewModel.getDataManager().getTutorId() != -1)
                eventAttributes["tutor_id"] = mLiveSessionViewModel.getDataManager().getTutorId()

            AnalyticsTracker.trackEvent(eventName, eventAttributes, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    fun showTutorMessage(message: String) {
        postDelayed({
            if (!mLiveSessionViewModel.isSessionEnded()) {
                binding?.tutorMessageText?.text = message
                binding?.tutorMessageText?.gone()
                binding?.messageContainer?.gone()

                val description = if (isTutor) {
                    getString(R.string.interact_with_your_students_live_in_the_chat)
                } else {
                    ""
                }

                if (isTutor) {
                    try {
                        // The dialog is created once and after that only updated, so repeated
                        // messages reuse it instead of stacking dialogs. Exceptions while showing
                        // it are dropped.
                        if (this@LiveSessionActivity.getLiveSessionState() == null) {
                            this@LiveSessionActivity.setLiveSessionState(
                                DisconnectingDialog.newInstance(
                                    message,
                                    description
                                )
                            )
                            this@LiveSessionActivity.getLiveSessionState()?.show(
                                supportFragmentManager, "@@LiveSessionActivity"
                            )
                        } else {
                            this@LiveSessionActivity.getLiveSessionState()?.updateMessage(
                                message,
                                description
                            )
                        }
                    } catch (ignored: Exception) {
                    }
                } else {
                    // Non-tutors get the inline banner instead of a dialog.
                    binding?.handRaiseBanner?.root?.visible()
                    binding?.handRaiseBanner?.text?.text = message
                    binding?.handRaiseBanner?.avatar?.let {
                        Glide.w(this@LiveSessionActivity)
                            .o(getDataManager().getUserImageUrl()).e()
                            .D0(it)
                    }
                }
            }
        }, 0L)
    }

    fun checkInternetConnection() {
        Logger.debug("@@LiveSessionActivity", "checkInternetConnection: ")
        // No message is shown while reconnecting. A null NetworkUtils also shows nothing, because
        // null is not equal to false.
        if (!mLiveSessionViewModel.isReconnecting()) {
            val networkUtils: NetworkUtils? = mLiveSessionViewModel.getNetworkUtils()

            if (networkUtils?.isConnected(this) == false) {
                showMessage(getString(R.string.no_internet_error))
            }
        }
    }

    /**
     * The time string is read as "H:M", and "seconds" actually holds total minutes: "1:05" gives 1
     * * 60 + 5 = 65, which is a multiple of 5, so the check runs, while "2:00" is skipped because
     * minutes is 0. A string with fewer than two parts, or with non-numeric parts, throws, and the
     * exception is logged.
     */
    fun monitorSessionPeriodically(time: String) {
        try {
            val splitTime = time.split(":")
            val hours = splitTime[0].trim().toInt()
            val minutes = splitTime[1].trim().toInt()
            val seconds = hours * 60 + minutes

            // Checks the attendees once per five-minute mark
            if (minutes != 0 && seconds % 5 == 0 && mLiveSessionViewModel.getLastMonitoredTime() != seconds) {
                // The mark is stored before the participant check, so later ticks carrying the
                // same value do not check again.
                mLiveSessionViewModel.setLastMonitoredTime(seconds)
                // One or zero participants in the shared holder is treated as nobody attending.
                if (SessionHolder.getInstance().getParticipants().size <= 1) {
                    Logger.debug("@@LiveSessionActivity", "monitorSessionPeriodically: no-attendees")
                    showEndSessionDialog()
                }
            }
        } catch (e: Exception) {
            Logger.error("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: " + e.message)
        }
    }

    fun rejoinHMSSession() {
        Logger.debug("@@LiveSessionActivity", "rejoinHMSSession: ")
        // A join happens only after hand raise, and the SDK is built on demand if none is held.
        if (handRaiseClicked) {
            if (HmsSessionManager.getSdk() == null)
                HmsSessionManager.setSdk(
                    HMSSDK.Builder(this)
                        .setTrackSettings(buildTrackSettings())
                        .build()
                )

            var metaData: HMSMetaData? = null
            // Only tutor sessions send metadata, and the same mic, video and chat flags are also
            // pushed to the session state before joining.
            if (isTutorSession) {
                val mutedState = if (!micMuted) {
                    "TUTOR_MIC_UNMUTED"
                } else {
                    "TUTOR_MIC_MUTED"
                }
                val videoState = if (!videoDisabled) {
                    "TUTOR_VIDEO_ENABLED"
                } else {
                    "TUTOR_VIDEO_DISABLED"
                }
                val chatState = if (!HmsSessionManager.isChatDisabled()) {
                    "CHAT_ENABLED"
                } else {
                    "CHAT_DISABLED"
                }
                HmsSessionManager.updateSessionState(
                    micMuted,
                    videoDisabled,
                    HmsSessionManager.isChatDisabled(),
                    getDataManager().getSessionData()
                )
                metaData = HMSMetaData(
                    chatMetaData = chatState,
                    muteMetaData = mutedState,
                    tutorVideoStatus = videoState
                )
            }

            // The user id, as a string, is used as the display name.
            val config: HMSConfig = if (metaData != null) HMSConfig(
                userName = getDataManager().getUserId().toString(),
                authToken = mLiveSessionViewModel.getHmsToken(),
                metadata = Gson().toJson(metaData)
            )
            else HMSConfig(
                userName = getDataManager().getUserId().toString(),
                authToken = mLiveSessionViewModel.getHmsToken()
            )
            HmsSessionManager.getSdk()?.join(config, this)
        }
    }

    fun showParticipantCard(position: Int, name: String) {
        binding?.tutorBanner?.apply {
            root?.visible()
            nameText?.text = name
            avatar?.let {
                Glide.w(this@LiveSessionActivity)
                    .o(getDataManager().getUserImageUrl()).e()
                    .D0(it)
            }
            // Each call replaces the listeners, and the reject handler captures the position given
            // here.
            acceptButton?.setOnClickListener { onAcceptClick(this@LiveSessionActivity, it) }
            rejectButton?.setOnClickListener { onRejectClick(position, this@LiveSessionActivity, it) }
        }
    }

    fun checkPermissionsAndStart() {
        // all() is true on an empty list, so with no entries the observers start without
        // requesting permissions.
        if (logMessages.all { isAudioMuted(it) }) {
            observeNetworkChange()
            observeInternetConnection()
        } else {
            requestPendingPermissions()
        }
    }

    fun hideSystemUi() {
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // The listener is set again on every call and replaces the previous one.
        this.window.decorView.setOnSystemUiVisibilityChangeListener { onSystemUiChanged(this, it) }
    }

    /**
     * This needs at least three ":" parts, for example "0:12:35" gives 35. It compares against the
     * same stored value that monitorSessionPeriodically writes.
     */
    fun updateSessionTimer(time: String) {
        try {
            val splitTime = time.split(":")
            val seconds = splitTime[2].trim().toInt()

            if (seconds % 5 == 0 && mLiveSessionViewModel.getLastMonitoredTime() != seconds) {
                binding?.content?.root?.gone()
            }
        } catch (e: Exception) {
            Logger.error("@@LiveSessionActivity", "monitorSessionPeriodically: ERROR: " + e.message)
        }
    }
}
