package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Path
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.camera.core.CameraSelector
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.analytics.events.ErrorType
import co.valmera.app.data.analytics.live.LiveAnalytics
import co.valmera.app.data.analytics.live.LiveErrorType
import co.valmera.app.data.error.types.ErrorEventType
import co.valmera.app.data.hms.errors.HmsErrorCodes
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.network.error.HmsErrorType
import co.valmera.app.data.source.analytics.ExoErrorType
import co.valmera.app.databinding.ActivityLiveSessionBinding
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.helpers.PackageChecker
import co.valmera.app.ui.antmedia.events.ChatDisabledEvent
import co.valmera.app.ui.antmedia.events.ChatEnabledEvent
import co.valmera.app.ui.antmedia.events.TutorMicMutedEvent
import co.valmera.app.ui.antmedia.events.TutorMicUnmutedEvent
import co.valmera.app.ui.antmedia.events.TutorVideoDisabledEvent
import co.valmera.app.ui.antmedia.events.TutorVideoEnabledEvent
import co.valmera.app.ui.antmedia.player.TrackSelectionFactory
import co.valmera.app.ui.antmedia.ui.session.HandRaiseStatus
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.LiveClassService
import co.valmera.app.ui.antmedia.ui.session.dialogs.DisconnectingDialog
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.pip.PipGlobalState
import co.valmera.app.ui.antmedia.ui.session.player.LivePlayer
import co.valmera.app.ui.antmedia.ui.session.popup.BitratePopupMenu
import co.valmera.app.ui.antmedia.ui.session.utils.LiveAnalyticsManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.batch.v1.model.StopBatchLive
import co.valmera.app.ui.common.ext.isNullOrEmptyText
import co.valmera.app.ui.common.ext.makeGone
import co.valmera.app.ui.common.ext.makeVisible
import co.valmera.app.ui.common.extensions.invisible
import co.valmera.app.ui.common.utils.ValidationUtil
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.ui.common.utils.dialogs.HandRaiseDialog
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.utils.isNotNullAndNotEmpty
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.isValid
import co.valmera.app.ui.common.utils.listeners.ConfirmationDialogListener
import co.valmera.app.ui.common.utils.makeInvisible
import co.valmera.app.ui.common.utils.show
import co.valmera.app.ui.common.utils.timer.SessionInfoTimer
import co.valmera.app.ui.common.utils.visible
import co.valmera.app.ui.common.views.dialogs.HandRaiseConfirmDialog
import co.valmera.app.ui.common.views.hideView
import co.valmera.app.ui.common.views.showView
import co.valmera.app.ui.live.chat.ChatMessageType
import co.valmera.app.ui.live.constants.LiveMessageType
import co.valmera.app.ui.live.constants.SessionEventType
import co.valmera.app.ui.live.events.EndLiveSessionEvent
import co.valmera.app.ui.live.events.ParticipantCountEvent
import co.valmera.app.ui.live.events.PlaybackStartedEvent
import co.valmera.app.ui.live.events.PollCreatedEvent
import co.valmera.app.ui.live.events.RoomUpdatedEvent
import co.valmera.app.ui.live.model.ParticipantStatus
import co.valmera.app.ui.live.network.NetworkUtils
import co.valmera.app.ui.live.session.main.adapters.PollAdapter
import co.valmera.app.ui.live.session.main.metadata.HmsMetaDataProcessor
import co.valmera.app.ui.live.session.main.repository.PollRepository
import co.valmera.app.ui.live.session.main.repository.SessionRepository
import co.valmera.app.ui.live.session.main.rtc.engine.RtcEngineConfig
import co.valmera.app.ui.live.session.screen.data.state.SessionStore
import co.valmera.app.ui.live.session.screen.settings.LiveSessionSettingsFragment
import co.valmera.app.ui.liveClasses.v1.models.EndLiveClassRequest
import co.valmera.app.ui.liveClasses.v1.models.StartLiveClassRequest
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.DisplayUtils
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.HarmfulAppsCheckCallbacks
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.LogUtils
import co.valmera.app.utils.Logger
import co.valmera.app.utils.StringUtils
import co.valmera.app.utils.events.LiveClassEndedEvent
import co.valmera.app.utils.events.LiveSessionClosedEvent
import co.valmera.app.utils.permissions.storage.StorageHelper
import co.valmera.app.utils.rx.SchedulerProvider
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.OnViewInflateListener
import org.json.JSONObject
import org.webrtc.RendererCommon
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Single activity for a live session; one onClick handles every control by switching on the view
 * id.
 *
 * Silences unused-member warnings for this class.
 */
@Suppress("unused")
class LiveSessionActivity :
    BaseActivity(),
    Player.Listener,
    MediaSourceFactory,
    HMSUpdateListener, View.OnClickListener {



    @Inject
    @get:JvmName("injectedDataManager")
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: io.reactivex.disposables.CompositeDisposable

    @Inject
    lateinit var preferenceManager: SchedulerProvider

    var isResumeHandled = false

    /**
     * Readable from outside, but only this class assigns it.
     */
    var binding: LiveSessionBinding? = null
        private set
    private var bitratePopupMenu2: BitratePopupMenu? = null
    private var player: SimpleExoPlayer? = null
    lateinit var bitratePopupMenu: BitratePopupMenu
    private var noticeDialog: androidx.appcompat.app.AlertDialog? = null
    private var internetFlowDialog: androidx.appcompat.app.AlertDialog? = null
    private lateinit var trackSelector: DefaultTrackSelector
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private var playerReady = false
    /**
     * Starting playback state: position 0, first window, and playing as soon as the player is
     * ready.
     */
    private var playbackPosition = 0L
    private var currentWindowIndex = 0
    private var playWhenReady = true
    private var pollResults = ArrayList<PollResultData>()
    private var selectedOption: OptionData? = null
    private var durationLimit: Long = 0L
    private var countDownTimer: CountDownTimer? = null
    private var createdPollData: CreatedPollData? = null
    private var logMessages: MutableList<String> = ArrayList()
    private var endDialog: androidx.appcompat.app.AlertDialog? = null
    private var hlsUrl: String? = null
    private lateinit var liveSessionViewModel: LiveSessionViewModel
    private var connectionLost = false
    private var isConnected = false
    var serviceConnection: ServiceConnection? = null
    var snackbar: Snackbar? = null
    private var countdownView: TextView? = null
    private var statusText: TextView? = null
    private var durationText: TextView? = null
    private var reconnecting = false
    private var sessionTimer: ConfirmDialog? = null
    private var lastSessionName: String? = null
    /**
     * This decides which side of each branch in onPeerUpdate runs.
     */
    private var isTutor = false
    private var isCameraEnabled = false
    private var mediaProjectionManager: MediaProjectionManager? = null
    private var isScreenSharing = false
    private var localVideoTrack: HMSVideoTrack? = null
    private var isBusy = false
    private var videoDisabled = false
    private var cameraSwitching = false
    private var isAudioOnly = false
    private var snackbarMessage: String = ""

    var streamName: String? = ""
    /**
     * Defaults to "HLS" until something assigns another type.
     */
    var streamType: String? = "HLS"
    var batchCode: String? = ""
    private var secondaryId: String? = ""
    private var entityType: String? = ""
    private var isAudioEnabled = false
    /**
     * Nullable, with -1 as the starting value.
     */
    private var agoraMode: Int? = -1
    private var isConnectionError = false
    var isFirstResume: Boolean = true
    private var leftLayout: LinearLayout? = null
    private var bottomControlsLayout: LinearLayout? = null
    // Flag to prevent multiple hide scheduling
    private var isHideScheduled = false
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var internetJob: Job? = null
    private var networkJob: Job? = null

    private var isAudioMuted = false
    private var isVideoOff = false
    /**
     * Starts at -1 until a camera type is assigned.
     */
    private var cameraType = -1
    private var helper: me.toptas.fancyshowcase.FancyShowCaseQueue? = null
    private var chatOpen = false
    private var disconnectingDialog: DisconnectingDialog? = null
    private var showcaseCta1Text: TextView? = null
    private var showcaseCta2Text: TextView? = null
    private var isActivityVisible = false
    private var observeError = false
    private var isPlayerInitialised: Boolean = false
    private var isPollPending: Boolean = false
    /**
     * Starts at -1, which lies outside any valid list index.
     */
    private var selectedIndex = -1
    private var micMuted: Boolean = false
    private var isStudentPresent: Boolean = false
    private var isJoinPending = false
    private var isAwaitingRejoin = false
    private var sessionStartTime = 0L
    private var elapsedTime = 0L
    private var lastUpdateTime = 0L
    private var classStarted = false
    private var isEnded = false
    private var isSessionRestored = false
    private var screenType: String? = null
    var sessionMode: String? = null
    private var reconnectCount = 0
    private var isSessionVisible = false
    var isReconnecting = false
    private var isCallEnding = false

    /**
     * Starts at -1 until a class id is assigned.
     */
    private var classId: Int = -1
    var paramList: ParamList = ParamList()

    private var isBackAllowed = false
    var sessionTitle: String = ""

    private var chatSubscription: androidx.appcompat.app.AlertDialog? = null
    private var isMicOn = false
    private var currentIndex = -1
    private var updateMessage: String? = null

    private var currentPageIndex = 1

    private var currentRoleIndex = 1

    var isRoleChangePending: Boolean = false
    var liveClassService: LiveClassService? = null
    var liveServiceConnection: ServiceConnection? = null

    private var activeSpeakerId: String? = null

    var privatecall: Boolean? = false

    /**
     * Delay in milliseconds before postSystemUiHide re-applies fullscreen; 7000L is 7 seconds.
     */
    var timeoutMillis = 7000L

    /**
     * Lazy, so the factory is built on first use with this activity as the Context, after
     * construction has finished.
     */
    private val dataSourceFactory by lazy {
        DefaultDataSourceFactory(this, null, DefaultHttpDataSource.Factory())
    }

    /**
     * A single lazily created Runnable means every post uses the same object, which lets a pending
     * run be matched and removed from a Handler.
     */
    private val disposeRunner by lazy {
        Runnable {
            resetPollState()
        }
    }

    private var listPosition: Int = -1
    private var isPollOpen = false
    private var firstConnectCheck = true
    private var hmsSessionState: String? = null

    private var sessionErrorDialog: AlertDialog? = null
    private var endSessionErrorDialog: AlertDialog? = null
    var isSharingScreen: Boolean = false
    private var tutorDisconnected: Boolean = false
    private var studentDisconnected: Boolean = false
    private var handRaiseClicked: Boolean = false

    private var isHlsPending: Boolean = false
    private var isPollPending2 = false
    private var displayMode = 1

    private var isAudioOnlySession: Boolean = false
    private var isOverlayVisible: Boolean = false
    private var retryCount: Int = 0
    private var participantRole: Int = 1
    private var sessionId: Int = -1
    private var isMicEnabled: Boolean? = false

    private val sessionRepository = SessionRepository()
    private val pollRepository = PollRepository()

    private var isMute = false

    var currentParticipantRole: Int = 1

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    lateinit var userName: String

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    // ExoPlayer
    lateinit var simpleExoplayer: SimpleExoPlayer

    private var isPollSubmitted: Boolean = false
    private lateinit var whoCalledMe: String
    private var sessionName: String = ""
    private var batchName = ""

    internal var isTutorSession: Boolean = false

    private var currentWindow = -1

    var isRejoining: Boolean = false
    var isMicDisabled: Boolean = false
    var isVideoPaused: Boolean = false
    var okDialog: AlertDialog? = null
    var isPlayerReady = false

    var exoPlayerUrl = ""

    private var mMicMuted: Boolean = false

    private var mConnected: Boolean = false
    private var mEnded: Boolean = false
    private var mErrorMessageSnackBar: Snackbar? = null
    var currentTimeMillis = 0L

    private var activityInFront: Boolean = false
    private var recoveryRetryCount: Int = 0
    var appTime: TextView? = null
    var seekPositionMs = 0L
    var currentTime: TextView? = null
    var totalTime: TextView? = null
    var llControls: LinearLayout? = null
    var ctaOneTitle : TextView? = null
    var ctaTwoTitle : TextView? = null

    var sessionDurationInMillis : Long = 0L

    var viewMode = 1

    private var logs = mutableListOf<String>()

    private var mInternetMenu: androidx.appcompat.app.AlertDialog? = null

    private var chatInternetMenu: androidx.appcompat.app.AlertDialog? = null

    private var internetMenu: androidx.appcompat.app.AlertDialog? = null

    private var mServiceConnection: ServiceConnection? = null

    private var canBack = false
    var isHandRaised = false

    //ExoPlayer
    private var lastQualityIndex = -1

    private var sessionInfoTimer: SessionInfoTimer? = null

    private var exitDialog: androidx.appcompat.app.AlertDialog? = null
    private var infoDialog: androidx.appcompat.app.AlertDialog? = null

    var startTime = 0L

    private var dialog: androidx.appcompat.app.AlertDialog? = null
    private var confirmDialog: ConfirmDialog? = null
    private var secondaryText: TextView? = null

    private var remainingTime: Int = 0
    private var titleView: TextView? = null
    private var selectedOptionData: OptionData? = null
    private var isPollRunning: Boolean = false

    var currentMode: Int = 1
    var cameraIndex: Int = -1

    @JvmField var newRoleName: String? = null
    @JvmField var currentPosition: Int = -1
    @JvmField var lastPosition: Int = -1

    private var isStarted: Boolean = false
    private var isPaused: Boolean = false
    private var isLoaded: Boolean = false
    private var isShowing: Boolean = false
    private var infoTextView: TextView? = null
    private var selectedPosition: Int = -1
    private var previousPosition: Int = -1
    private var selectedId: Int? = -1

    /**
     * The adapter is created on first access and then reused for the activity's lifetime.
     */
    private val lazyPollAdapter by lazy { PollAdapter() }
    val pollAdapter: PollAdapter get() = lazyPollAdapter

    /**
     * Built lazily with this activity as the context, on first use.
     */
    private val lazyDataSourceFactory: DataSource.Factory by lazy { DefaultDataSourceFactory(this) }

    private var isAudioOnly2 = false

    private fun onSessionErrorResponse(
        activity: LiveSessionActivity,
        responses: ErrorResponses
    ) {
        // 0: joining failed, 1: starting failed, 2: ending failed
        when (responses.code) {
            0 -> {
                // A failed join marks the join as pending for both tutors and participants.
                activity.isJoinPending = true
                if (activity.isTutor) {
                    activity.sessionErrorDialog?.setMessage(
                        activity.getString(R.string.failed_to_join_the_live_session))
                    activity.sessionErrorDialog?.show()

                    // The disconnecting dialog is dismissed so that only the error dialog stays on
                    // screen.
                    activity.disconnectingDialog?.dismiss()
                } else {
                    activity.showParticipantCard(
                        responses.code,
                        activity.getString(R.string.failed_to_join_the_live_session)
                    )
                }
            }

            1 -> {
                if (activity.isTutor) {

                    activity.sessionErrorDialog?.setMessage(
                        activity.getString(R.string.failed_to_start_the_live_session))
                    activity.sessionErrorDialog?.show()

                    activity.disconnectingDialog?.dismiss()
                } else {
                    activity.showParticipantCard(
                        responses.code,
                        activity.getString(R.string.failed_to_start_the_live_session)
                    )
                }
            }

            2 -> {
                if (activity.isTutor) {
                    activity.endSessionErrorDialog?.setMessage(
                        activity.getString(R.string.failed_to_end_the_live_session)
                    )
                    activity.endSessionErrorDialog?.show()

                    activity.disconnectingDialog?.dismiss()
                } else {
                    activity.showParticipantCard(
                        responses.code,
                        activity.getString(R.string.failed_to_start_the_live_session)
                    )
                }
            }
        }
    }

    private fun onGestureTouch(
        gd: GestureDetector,
        v: View,
        event: MotionEvent
    ): Boolean {
        // The return value tells whether the gesture detector consumed the event.
        return gd.onTouchEvent(event)
    }

    private fun onInternetConnectionChanged(
        activity: LiveSessionActivity,
        isInternetConnected: Boolean
    ) {
        // The connection state is refreshed on every change, both online and offline, before the
        // branches below run.
        activity.mLiveSessionViewModel.refreshConnectionState(
            activity.mLiveSessionViewModel.getSessionSettings()?.isEnabled == true
        )
        if (isInternetConnected) {
            // Only the first online signal calls initSession. The flag then turns false, so every
            // later reconnect goes through the rejoin path instead.
            if (activity.firstConnectCheck) {
                activity.initSession()
                activity.firstConnectCheck = false
            } else {
                if (!activity.isTutor) {
                    // This coroutine waits 3000 ms before it runs, so the connected message,
                    // startSession and the status update below it run first.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(3000L)
                        // Submit a poll answer that was picked while offline
                        if (activity.isPollActive && !activity.isPollAnswerSubmitted) {
                            activity.createdPollData?.let { data ->
                                activity.selectedOption?.let { option ->
                                    activity.submitPollAnswer(data, option)
                                }
                            }
                        } else {
                            activity.selectedOption = null
                        }
                        if (!activity.isTutorConnected) {
                            activity.showStatusMessage(
                                activity.getString(R.string.network_issue_tutor_end_error)
                            )
                        } else {
                            activity.updateConnectionStatus()
                        }
                    }
                    activity.showConnectionMessage(activity.getString(R.string.connected))
                    activity.startSession()
                    activity.updateConnectionStatus()
                }
                activity.runAfterDelay({
                    if (activity.isTutorSession()) {
                        if (activity.isHmsJoined) {
                            Logger.d(
                                "@@LiveSessionActivity",
                                "observeInternetConnection: rejoining hms session"
                            )
                            // The state is set before rejoinSession is called.
                            activity.hmsSessionState = "1"
                            activity.rejoinSession()
                        }
                    } else if (activity.isStreamPaused) {
                        // simpleExoplayer is lateinit, and reading it before assignment throws.
                        // The check lets a stream resume only when a player exists.
                        if (activity::simpleExoplayer.isInitialized) {
                            activity.simpleExoplayer.playWhenReady = true
                            activity.isPlayerPaused = false
                        }
                        // No rejoin is attempted once the view model reports the session as ended.
                        if (!activity.mLiveSessionViewModel.isSessionEnded()) {
                            activity.rejoinSession()
                        }
                    }
                    activity.updateConnectionStatus()
                }, 0L)
            }
        } else {
            activity.runAfterDelay({
                activity.showStatusMessage(activity.getString(R.string.no_internet_error))
            }, 0L)
            if (activity.isTutor) {
                // A tutor disconnect is also pushed to the view model. A student disconnect is
                // only recorded in this activity.
                activity.tutorDisconnected = true
                activity.mLiveSessionViewModel.setTutorDisconnected(true)
            } else {
                activity.studentDisconnected = true
            }
        }
    }

    fun onPollStartConfirmed(
        isConfirmed: Boolean,
        activity: LiveSessionActivity
    ) {
        if (isConfirmed) {
            // Results are reset before the new poll starts, so answers from an earlier poll are
            // not mixed in.
            activity.pollResults = ArrayList()
            // When no poll data exists, a confirmation starts nothing: no timer, no started flag
            // and no publish.
            activity.createdPollData?.let {
                // The duration is in seconds, and a missing value means 60. For example, a
                // duration of 45 gives 45000 ms, and null gives 60000 ms.
                activity.startPollTimer((it.duration ?: 60) * 1000L)
                activity.getPollRepository().setPollStarted(true)
                activity.mLiveSessionViewModel.publishPoll(activity.createdPollData, true)
            }
        }
    }

    private fun onCloseClicked(
        activity: LiveSessionActivity,
        view: View
    ) {
        activity.finish()
    }

    private fun onExistingSessionLoaded(
        activity: LiveSessionActivity,
        it: GetExistingSessionResponseModel
    ) {
        // The result is handled before the WebRTC session is created, so the session is created
        // from the updated data.
        activity.handleExistingSessionResult(it.existingData)
        activity.createWebRTCSession()
    }

    private fun observeInternetFlowNotWorkingDialog(
        activity: LiveSessionActivity,
        value: Boolean?
    ) {
        // A null value is ignored. Only true shows the dialog, while false just records the event.
        if (value != null) {
            if (value) {
                activity.handleInternetFlowEvent(7, "observeInternetFlowNotWorkingDialog")
                activity.internetFlowDialog?.show()
            } else {
                activity.handleInternetFlowEvent(8, "observeInternetFlowNotWorkingDialog")
            }
        }
    }

    private fun dismissSnackbar(
        activity: LiveSessionActivity
    ) {
        // Dismiss is called only while the snackbar is showing.
        if (activity.snackbar?.isShown == true) {
            activity.snackbar?.dismiss()
        }
    }

    private fun onExistingSessionUpdated(
        activity: LiveSessionActivity,
        it: GetExistingSessionResponseModel
    ) {
        activity.handleExistingSessionResult(it.existingData)
        activity.createWebRTCSession()
    }

    private fun onExistingSessionResult(
        activity: LiveSessionActivity,
        it: GetExistingSessionResponseModel
    ) {
        // The title update touches a view, so it runs on the UI thread. When this is already the
        // UI thread, it runs before the dialog setup below.
        activity.runOnUiThread {
            refreshSessionTitle(activity)
        }
        activity.initialiseClassCardEndDialog()
    }

    private fun observePollCountVisibility(
        activity: LiveSessionActivity,
        value: Boolean?
    ) {
        // The count shows only when the value is true and the poll view is not visible. False or
        // null hides it.
        if (value.isTrue() && !activity.getPollRepository().isVisible) {
            activity.findViewById<TextView>(R.id.tvPollCount).visible()
        } else {
            activity.findViewById<TextView>(R.id.tvPollCount).gone()
        }
    }

    private fun refreshSessionTitle(
        activity: LiveSessionActivity
    ) {
        activity.sessionTitle = activity.mLiveSessionViewModel.getSessionTitle()
        activity.binding?.joiningLayout?.tvPollSubject?.text =
            activity.mLiveSessionViewModel.getSessionTitle()
        // The return value is not used here.
        activity.mLiveSessionViewModel.getWebRtcResponseList()
        activity.createWebRTCSession()
    }

    private fun observeLiveDataEvents(
        activity: LiveSessionActivity,
        value: Boolean
    ) {
        Logger.d("@@LiveSessionActivity", "observeLiveDataEvents: ")
        activity.observeLiveSessionEvent(value)
    }

    private fun observeHandRaiseEvents(
        activity: LiveSessionActivity,
        value: Boolean
    ) {
        Logger.d(
            "@@LiveSessionActivity",
            "observeLiveDataEvents: isActivityHandRaiseClicked: $value"
        )

        activity.observeHandRaiseEvent(value)
    }

    private fun onFragmentChanged(tag: String?) {
        if (tag == "ChatFragment") {
            hideKeyboard()
        } else if (tag == "RoomFragment") {
            binding?.ivNewMessage?.let { ViewUtils.hide(it) }
        }
        // This runs for every tag, including null and tags that match neither branch.
        updateLayoutForFragment()
    }

    private fun hideBottomBarAndDismissDialog() {
        binding?.llBottom?.visibility = View.GONE
        disconnectingDialog?.dismiss()
    }

    private fun onContentHideRequested(message: String?) {
        binding?.layoutContent?.root?.let { ViewUtils.hide(it) }
    }

    private fun onFallbackDialogPositiveClick(dialog: DialogInterface?, which: Int) {
        trackCallSource(9, "setPositiveButton")
        lifecycleScope.launch(Dispatchers.Main) {
            mLiveSessionViewModel.getRoomState()?.useFallback?.postValue(true)
        }
    }

    private fun onMuteNotification(isMuted: Boolean) {
        val icon = R.drawable.ic_new_hand_raise_message
        if (isMuted) {
            // Only the toast depends on the status code; every muted case, including other codes,
            // still clears speaker mode and hand-raise state below.
            if (mLiveSessionViewModel.getHandRaiseStatusCode() == 96) {
                val message = getString(R.string.raise_hand_request_rejected)
                showCustomToastMessage(message, icon)
            } else if (mLiveSessionViewModel.getHandRaiseStatusCode() == 97) {
                val message = getString(R.string.raise_hand_request_ended)
                showCustomToastMessage(message, icon)
                // Back to listening: show the stream player again
                CoroutineScope(Dispatchers.Main).launch {
                    binding?.playerView?.visibility = View.VISIBLE
                    binding?.surfaceView?.visibility = View.GONE
                    simpleExoplayer.playWhenReady = true
                }
            }
            mLiveSessionViewModel.setSpeakerMode(false)
            mLiveSessionViewModel.setHandRaised(false)
            mLiveSessionViewModel.setHandRaiseStatus(HandraiseStatus.HR_NONE)
            postDisposeOnUi()
            micMuted = true
        } else {
            mLiveSessionViewModel.setSpeakerMode(true)
            // The player keeps showing and playing for one second after speaker mode turns on,
            // while the toasts below appear at once.
            postDelayed({
                binding?.playerView?.visibility = View.GONE
                simpleExoplayer.playWhenReady = false
                binding?.surfaceView?.visibility = View.VISIBLE
            }, 1000L)
            val message = getString(R.string.raise_hand_request_accepted)
            showCustomToastMessage(message, icon)
            val speakingMessage = getString(R.string.you_are_speaking)
            showSnackbar(speakingMessage, -2, 107)
            micMuted = false
        }
    }

    private fun onOptionDataReceived(data: OptionData) {
        onPollOptionSelected(data)
    }

    private fun onFallbackDialogNegativeClick(dialog: DialogInterface?, which: Int) {
        trackCallSource(10, "setNegativeButton")
        // Declining the fallback leaves the class and closes the screen.
        exitLiveSession()
    }

    private fun onCameraTypeReceived(type: Int) {
        cameraType = type
        onCameraTypeChanged()
    }

    private fun onFallbackStateChanged(isActive: Boolean) {
        // Only the switch to inactive does anything; an active state is ignored.
        if (!isActive) {
            mLiveSessionViewModel.getRoomState()?.useFallback?.postValue(false)
            mLiveSessionViewModel.getRoomState()?.isFallbackActive = false
            // A tutor gets the camera back and must rejoin, while a student only has the mic
            // turned back on.
            if (isTutor) {
                isCameraEnabled = true
                mLiveSessionViewModel.setRejoinRequired(true)
            } else {
                isMicOn = true
            }
            updateOnUiThread()
        }
    }

    /**
     * Unlike the other error dialog, this path dismisses at once and leaves the join and
     * hand-raise flags unchanged.
     */
    private fun onHmsEndErrorDialogPositiveClick(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            dialog?.dismiss()
            resetSessionState()
            performCleanUp(0L)
        }
    }

    private fun notifyViewActive() {
        onViewActive()
    }

    private fun onHmsEndErrorDialogNegativeClick(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            exitSession()
        }
    }

    private fun onParticipantCountChanged(count: Int) {
        Logger.d("@@LiveSessionActivity", "observeParticipantCount: $count")
        // The label is written two seconds after the count arrives, so it always lags the latest
        // value.
        postDelayed({
            // The formatted count takes precedence, so in a tutor session the tutor is not
            // subtracted on that path.
            if (mLiveSessionViewModel.isFormattedCountEnabled()) {
                binding?.layoutContent?.tvParticipantCount?.text =
                    mLiveSessionViewModel.getFormattedCount(count, 1)
            } else if (isTutorSession()) {
                // The tutor is not counted as a participant
                if (count <= 1) {
                    binding?.layoutContent?.tvParticipantCount?.text = "0"
                } else {
                    binding?.layoutContent?.tvParticipantCount?.text = (count - 1).toString()
                }
            } else {
                binding?.layoutContent?.tvParticipantCount?.text = count.toString()
            }
        }, 2000L)
    }

    private fun onHmsErrorDialogPositiveClick(dialog: DialogInterface?, which: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            // These flags change before the one-second delay, so the dialog stays open for that
            // second with the new state already set.
            sessionJoined = true
            handRaiseClicked = false
            delay(1000L)
            dialog?.dismiss()
            // Session state is reset before cleanup starts.
            resetSessionState()
            performCleanUp(0L)
        }
    }

    /**
     * Hands received session metadata to the processor with the success and failure callbacks.
     */
    private fun onHmsMetaDataReceived(values: HMSMetaDataValues) {
        HmsMetaDataProcessor.processMetaData(
            values,
            ::onHmsSessionMetaDataSuccess,
            ::onHmsSessionMetaDataFailure
        )
    }

    /**
     * Retry action of the HMS error dialog: resets the error state, waits a second and rejoins.
     */
    private fun onHmsErrorDialogRetry(dialog: DialogInterface?, which: Int) {
        // Tied to the activity lifecycle, so destroying the activity during the wait cancels the
        // rejoin. When offline, the toast is shown but the rejoin still goes ahead.
        lifecycleScope.launch(Dispatchers.Main) {
            if (!isInternetAvailable) {
                showToast(R.string.connection_error)
            }
            isHmsErrorShown = false
            isRejoining = true
            delay(1000L)
            // The dialog stays open during the one-second wait and is closed just before
            // rejoining.
            dialog?.dismiss()
            rejoinHmsSession()
        }
    }

    private fun applySessionMetaDataOnUi(hmsMetaDataValues: HMSMetaDataValues) {
        applySessionMetaData(hmsMetaDataValues)
    }

    fun getDisconnectingDialog(): DisconnectingDialog? {
        return disconnectingDialog
    }

    fun isStatusSnackbarShowing(): Boolean {
        // True only while a snackbar exists, is shown and holds one of these three status
        // messages; any other message returns false.
        return (snackbar != null && snackbar!!.isShown && snackbarMessage == getString(R.string.waiting_for_video))
                ||
                snackbar != null && snackbar!!.isShown && snackbarMessage == getString(R.string.no_internet_error)
                || snackbar != null && snackbar!!.isShown && snackbarMessage == getString(R.string.tutor_facing_connectivity_issues)
    }

    fun handleJoinHmsSessionResponse(response: JoinHmsSessionResponseV3) {
        hlsUrl = response.data.hms.hlsUrl
        Logger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        val delay: Long = 0
        runAfterDelay({
            if (isTutorSession()) {
                showMessage(getString(R.string.joining_the_live_session))
                triggerResetHandRaise()
            }
            binding?.content?.entityName?.text = response.data.entityName
        }, delay)
        hlsUrl = response.data.hms.hlsUrl

        Logger.d(
            "@@LiveSessionActivity",
            "joinHMSSession: response received: url: $hlsUrl"
        )
        Logger.d(
            "@@LiveSessionActivity",
            "joinHMSSession: token: ${response.data.hms.token}"
        )
        mLiveSessionViewModel.setStreamKey(response.data.hms.streamKey)
        mLiveSessionViewModel.setToken(response.data.hms.token)
        // A missing meeting URL is stored as an empty string.
        mLiveSessionViewModel.setMeetingUrl(response.data.hms.meetingUrl ?: "")
        mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay)

        // The boolean is stored as 1 for enabled and 0 for disabled.
        mLiveSessionViewModel.setWatermarkAnimation(
            if (response.data.liveWatermark.isTextAnimationEnabled) 1 else 0
        )
        mLiveSessionViewModel.setEntityName(response.data.entityName)
        if (sessionTitle.isEmpty()) sessionTitle = mLiveSessionViewModel.getSessionTitle()
        entityType = response.data.entityType

        // Only a true value is written; false leaves the current mirroring setting unchanged.
        if (response.data.hms.screenMirroring)
            mLiveSessionViewModel.setScreenMirroring(1)

        mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)

        setDefaultParticipantCount()

        mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
        setStatusVisibility(response.data.hms.hideStudentCount)

        //setting hybrid session and zero lag from api
        val isHybridSession = response.data.hms.hybridSession
        mLiveSessionViewModel.setHybridSession(isHybridSession)

        // A hybrid session forces zero lag and hand raise off, whatever values the response
        // carries.
        if (isHybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
            val isAllowedHandRaise = response.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(isAllowedHandRaise)

            // Hand raise state and visibility are only set in mode "0"; other modes keep their
            // current state.
            if (sessionMode == "0") {
                mLiveSessionViewModel.setHandraiseEnabled(isAllowedHandRaise)
                mLiveSessionViewModel.setHandraiseVisible(isAllowedHandRaise)
            }
        }
        // The hand-raise button follows the settings just taken.
        refreshHandRaiseButton()
        // In a hybrid session only the tutor starts the HMS SDK; otherwise every participant does.
        // This reads the hybrid flag stored just above.
        if (mLiveSessionViewModel.isHybridSession()) {
            if (isTutor) {
                initHmsSdk(response.data.hms.token)
            }
        } else {
            initHmsSdk(response.data.hms.token)
        }
        mLiveSessionViewModel.setLoading(false)
        setLeaveButtonText()
        startSessionTimer()
        runAfterDelay(3000L)
    }

    fun setViewModelData() {
        Logger.d("@@LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setParticipantName(getParticipantName())
        mLiveSessionViewModel.setParticipantRole(participantRole)
        mLiveSessionViewModel.setSelectedIndex(selectedIndex.toString())
        mLiveSessionViewModel.setSessionTitle(sessionTitle)
    }

    fun saveTrackSelectorParameters() {
        // The lateinit selector may not be created yet; reading it then would throw. In that case
        // trackParameters keeps its previous value.
        if (::trackSelector.isInitialized) {
            trackParameters = trackSelector.parameters
        }
    }

    fun getSessionRepository(): SessionRepository {
        return sessionRepository
    }

    fun isTutorSession(): Boolean {
        return isTutor
    }

    fun onPollOptionSelected(option: OptionData) {
        // A vote is sent only while time remains and a poll is held. With no poll data the
        // selection is silently dropped.
        if (!mLiveSessionViewModel.isTimeExceeded()) {
            createdPollData?.let {
                submitPollOption(it, option)
            }
        } else {
            showToast(R.string.time_over_poll)
        }

    }

    fun setSnackbarClipToOutline(shouldClip: Boolean) {
        // Throws if the layout has no flSnackbarParent view, because the result is typed non-null.
        val flSnackBar: FrameLayout = findViewById(R.id.flSnackbarParent)
        flSnackBar.clipToOutline = shouldClip
    }

    fun setStatusText(text: String) {
        binding?.avatar?.statusTextView?.text = text
    }

    fun getPollRepository(): PollRepository {
        return pollRepository
    }

    /**
     * Observe the join response
     */
    fun observeJoinSession() {
        Logger.d("@@LiveSessionActivity", "joinHMSSession: isTutor: $isTutor")
        // Clears previous state before a new join, so values from an earlier attempt are not
        // reused.
        mLiveSessionViewModel.resetState()

        // A session version of 1 uses the V3 response; any other value uses the older join model.
        // The observer is attached before the join request starts.
        if (getDataManager().sessionVersion == 1) {
            mLiveSessionViewModel.joinV3Response().removeObservers(this)
            mLiveSessionViewModel.joinV3Response().observe(this) { onJoinV3Response(this, it) }
        } else {
            mLiveSessionViewModel.joinResponse().removeObservers(this)
            mLiveSessionViewModel.joinResponse()
                .observe(this) { handleJoinHmsSessionModel(it) }
        }
        mLiveSessionViewModel.joinSession(paramList)
    }

    fun onPublishStarted(streamName: String?) {
        Logger.d("@@LiveSessionActivity", "onPublishStarted: ")
        if (!mLiveSessionViewModel.isStreamLive()) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: creating participant")
            // When the stream is not yet live, the local user is added at the front of the list
            // with the REJECTED status ordinal. The refresh and event then update the room views.
            val participants = RoomParticipants(
                getParticipantName(),
                SessionHolder.name,
                android.R.drawable.sym_contact_card,
                false,
                false,
                ParticipantStatus.REJECTED.ordinal,
                participantRole,
                getDataManager().userIdValue,
                "",
                false,
                null,
                null
            )
            SessionHolder.getParticipants().add(0, participants)
            SessionHolder.getParticipants().size
            SessionHolder.refresh()
            SessionHolder.eventBus().post(RoomUpdatedEvent())
            showPollForRejoin()
        } else {
            runOnUiThread {
                Logger.d("@@LiveSessionActivity", "onPublishStarted: $streamName")
            }
        }
        // This scope is not tied to the activity lifecycle, so the coroutine keeps running after
        // the activity is destroyed.
        CoroutineScope(Dispatchers.Default).launch {
            if (isActivityVisible) {
                showWaitingState()
            } else if (getDataManager().currentSessionId == sessionId.toString() && !isPublishing) {
                delay(publishTimeoutMillis)
            }
        }
    }

    fun onViewActive() {
        Logger.d("@@LiveSessionActivity", "setViewActive: ")
        showFeatureTour()
        // The bars are hidden only when the session is audio-only and the overlay is showing.
        if (isAudioOnlySession && isOverlayVisible) {
            hideVideoBottomTopViews()
        }
    }

    fun setupDependencies() {
        Logger.d("@@LiveSessionActivity", "setupDependencies: ")
        activityComponent.inject(this)
        val isTutorUser = dataManager.userTypeValue == AppConstants.UserType.TUTOR.value
        isTutor = isTutorUser
        isTutorSession = isTutorUser
        // Tutors get role 0, everyone else role 1
        currentParticipantRole = if (isTutorUser) 0 else 1
        // Despite its name, this list holds the runtime permissions to request. Only tutors need
        // the camera. From Android P the storage permission comes before READ_PHONE_STATE; below P
        // the order is reversed.
        logMessages =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (dataManager.userTypeValue == AppConstants.UserType.TUTOR.value) {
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
                if (dataManager.userTypeValue == AppConstants.UserType.TUTOR.value) {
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
        SessionHolder.getParticipants().forEach {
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

                SessionHolder.onParticipantLeft(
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
        SessionHolder.onParticipantJoined(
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
        if (snackbar?.isShown == true && snackbarMessage == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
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

    fun showFeatureTour() {
        // Once the overview has been shown, the only effect is that isActivityVisible becomes
        // true. The tour branch never sets it.
        if (!isOverviewShowcaseShown()) {
            // These two listeners are shared by every step. Only the overview step gets the skip
            // listener. The other steps pass null for skip and reuse the next listener.
            val onSkipClickListener = View.OnClickListener { view -> onShowcaseSkip(this, view) }
            val onNextClickListener = View.OnClickListener { view -> onShowcaseNext(this, view) }
            // One config instance is shared by all steps of the tour.
            val fancyShowCaseQuickConfig = StringEventListener()
            if (isTutor) {
                val tutorOverviewStep = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var tutor_overview_title = getString(R.string.openvidu_showcase_tutor_overview_title)
                        var tutor_overview_desc1 = getString(R.string.openvidu_showcase_student_overview_desc1)
                        var tutor_overview_desc2 = getString(R.string.openvidu_showcase_tutor_overview_desc2)
                        var skip_overview = getString(R.string.skip)
                        var cta2_overview = getString(R.string.fancyshowcase_overview_cta2)
                        showTourStep(
                            view, tutor_overview_title, tutor_overview_desc1, tutor_overview_desc2,
                            skip_overview, cta2_overview, onSkipClickListener, onNextClickListener
                        )
                    }
                }
                showShowcaseView(null, getString(R.string.openvidu_showcase_tutor_overview_id), tutorOverviewStep, fancyShowCaseQuickConfig)

                val tutorRotateStep = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var title = getString(R.string.openvidu_showcase_tutor_rotate_title)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_rotate_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_rotate_desc2)
                        var next = getString(R.string.label_next)
                        showTourStep(view, title, desc1, desc2, null, next, null, onNextClickListener)
                    }
                }
                showShowcaseView(binding?.icLiveSessionMenu?.ivLiveSessionRotateScreen, getString(R.string.openvidu_showcase_tutor_rotate_id), tutorRotateStep, fancyShowCaseQuickConfig)

                val tutorChatStep = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var chat = getString(R.string.chat)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_chat_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_chat_desc2)
                        var next = getString(R.string.label_next)
                        showTourStep(view, chat, desc1, desc2, null, next, null, onNextClickListener)
                    }
                }
                showShowcaseView(binding?.tvShowChats, getString(R.string.openvidu_showcase_tutor_chat_id), tutorChatStep, fancyShowCaseQuickConfig)

                val tutorSignalStep = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var title = getString(R.string.openvidu_showcase_tutor_signal_title)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_signal_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_signal_desc2)
                        var next = getString(R.string.label_next)
                        showTourStep(view, title, desc1, desc2, null, next, null, onNextClickListener)
                    }
                }
                showShowcaseView(binding?.icLiveSessionMenu?.icLiveSessionMenuHandRaiseControl,
                    getString(R.string.openvidu_showcase_tutor_signal_id), tutorSignalStep, fancyShowCaseQuickConfig, FocusShape.ROUNDED_RECTANGLE)

                object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var room = getString(R.string.room)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_room_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_room_desc2)
                        var finish = getString(R.string.finish)
                        showTourStep(view, room, desc1, desc2, null, finish, null, onNextClickListener)
                    }
                }
            } else {
                var studentOverviewStep = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var tutor_overview_title = getString(R.string.openvidu_showcase_tutor_overview_title)
                        var tutor_overview_desc1 = getString(R.string.openvidu_showcase_student_overview_desc1)
                        var tutor_overview_desc2 = getString(R.string.openvidu_showcase_tutor_overview_desc2)
                        var skip_overview = getString(R.string.skip)
                        var cta2_overview = getString(R.string.fancyshowcase_overview_cta2)
                        showTourStep(
                            view, tutor_overview_title, tutor_overview_desc1, tutor_overview_desc2,
                            skip_overview, cta2_overview, onSkipClickListener, onNextClickListener
                        )
                    }
                }
                showShowcaseView(null, getString(R.string.openvidu_showcase_student_overview_id), studentOverviewStep, fancyShowCaseQuickConfig)
                var studentChatStep = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var chat = getString(R.string.chat)
                        var desc1 = getString(R.string.openvidu_showcase_student_chat_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_student_chat_desc2)
                        var next = getString(R.string.label_next)
                        showTourStep(view, chat, desc1, desc2, null, next, null, onNextClickListener)
                    }
                }
                showShowcaseView(binding?.tvShowChats, getString(R.string.openvidu_showcase_student_chat_id), studentChatStep, fancyShowCaseQuickConfig)
                var studentSignalStep = object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        var title = getString(R.string.openvidu_showcase_tutor_signal_title)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_signal_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_signal_desc2)
                        var finish = getString(R.string.finish)
                        showTourStep(view, title, desc1, desc2, null, finish, null, onNextClickListener)
                    }
                }
                showShowcaseView(
                    binding?.icLiveSessionMenu?.ivLiveSessionMenuAspectRatio,
                    getString(R.string.openvidu_showcase_student_signal_id), studentSignalStep, fancyShowCaseQuickConfig, FocusShape.ROUNDED_RECTANGLE
                )
            }
            // This runs right after the steps are queued, in both the tutor and student branches.
            hideShowcaseViews()
        } else {
            isActivityVisible = true
        }
    }

    fun showShowcaseView(view: View?, id: String, listener: OnViewInflateListener, config: me.toptas.fancyshowcase.listener.DismissListener, type: FocusShape? = null) {
        // A null view gives a step with no target. The overview steps pass null on purpose. A
        // binding or menu view that is null also ends up here, so that step still shows, just
        // without a target.
        if (view != null) {
            // helper is nullable, and while it is null no step is queued.
            helper?.add(
                FancyShowCaseView.Builder(this@LiveSessionActivity).customView(R.layout.fancyshowcase_template, listener).focusOn(view)
                    .showOnce(id).focusShape(type).fitSystemWindows(true).enableTouchOnFocusedView(true).dismissListener(config).disableFocusAnimation()
                    .focusBorderColor(resources.getColor(R.color.colorPrimary)).focusBorderSize(5).closeOnTouch(false).build()
            )
        } else {
            // This branch drops the type argument, so a shape passed with a null view has no
            // effect.
            helper?.add(
                FancyShowCaseView.Builder(this@LiveSessionActivity).customView(R.layout.fancyshowcase_template, listener)
                    .showOnce(id).fitSystemWindows(true).enableTouchOnFocusedView(false).dismissListener(config).disableFocusAnimation()
                    .focusBorderColor(resources.getColor(R.color.colorPrimary)).focusBorderSize(5).closeOnTouch(false).build()
            )
        }
    }

    fun adjustExoViewAspectRatio(width: Int, height: Int) {
        // The work runs 100 ms later, and only if isLayoutReady() is true then. Otherwise nothing
        // changes and the call is not repeated, so a later call is needed to resize.
        postDelayed({
            Logger.d("@@LiveSessionActivity", "handleExoViewAspectRatio: ")
            if (isLayoutReady()) {
                val currentWidth = binding?.exoPlayer?.width
                Logger.d("@@LiveSessionActivity", "handleExoViewAspectRatio: currentWidth: $currentWidth")
                if (currentWidth != null) {
                    // Height of about 9/16 of the current width
                    Logger.d("@@LiveSessionActivity", "handleExoViewAspectRatio: setting ht to: ${(currentWidth * 0.56).toInt()}")
                    binding?.exoPlayer?.let { playerView ->
                        val layoutParams = playerView.layoutParams as ConstraintLayout.LayoutParams
                        // For example, a width of 1080 gives 1080 * 0.56 = 604.8, which toInt()
                        // cuts to 604. The 0.56 factor rounds 9/16 (0.5625) down, so the height
                        // comes out a few pixels short of exact 16:9.
                        layoutParams.height = (currentWidth * 0.56).toInt()
                        playerView.layoutParams = layoutParams
                    }
                }
            }
        }, 100)
    }

    fun toggleHandRaise(shouldCancel: Boolean) {
        // Hand raise is blocked only when both checks are false. If either one is true, the code
        // goes on. The early return also skips the analytics event below.
        if (mLiveSessionViewModel.isHandRaiseEnabled().not() && mLiveSessionViewModel.isHandRaiseAllowed().not()) {
            showCustomToastMessage(
                getString(R.string.tutor_has_disabled_the_handraise),
                R.drawable.ic_new_hand_raise_message
            )
            return
        }

        // If the hand is already raised, the raise flow below is skipped and a cancel dialog opens
        // instead. shouldCancel is passed on to that dialog unchanged.
        if (mLiveSessionViewModel.isHandRaised) {
            showCancelHandRaiseDialog(shouldCancel)
        } else {
            Logger.d("@@LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised}")
            val eventProperties = HashMap<String, Any>()
            eventProperties["student_id"] = getDataManager().getStudentId()
            AnalyticsTracker.trackEvent("live_class_hand_raise", eventProperties, this@LiveSessionActivity)
            showCustomToastMessage(getString(R.string.hand_raise_request_has_been_submitted), R.drawable.ic_new_hand_raise_message)
            // Keep these three calls in this order. The last one reads isHandRaised after the
            // first two have run, and moving it up would pass the earlier value.
            mLiveSessionViewModel.setStudentHandRaiseStatus(HandraiseStatus.HR_REQ)
            mLiveSessionViewModel.setIsHandRaisedOverInternet(true)
            mLiveSessionViewModel.setHandRaiseByStudent(mLiveSessionViewModel.isHandRaised)
        }
    }

    fun updateSpeakerIcon(volume: Int) {
        // Only a volume of exactly 0 shows the speaker-off icon. Any other value, including a
        // negative one, shows speaker-on.
        if (volume == 0) {
            binding?.icLiveSessionMenu?.ivLiveSessionSound?.setImageDrawable(
                androidx.core.content.ContextCompat.getDrawable(this@LiveSessionActivity, R.drawable.ic_new_speaker_off)
            )
        } else {
            binding?.icLiveSessionMenu?.ivLiveSessionSound?.setImageDrawable(
                androidx.core.content.ContextCompat.getDrawable(this@LiveSessionActivity, R.drawable.ic_new_speaker_on)
            )
        }
    }

    fun toggleFullScreenAspectRatio() {
        Logger.d("@@LiveSessionActivity", "onTapAspectRatioFullScreen: ")
        // A visible orientationButton switches to full screen. Any other visibility, or a null
        // binding, switches to fit screen.
        if (binding?.orientationButton?.visibility == View.VISIBLE) {
            setFullScreenView()
        } else {
            setFitScreenView()
        }
    }

    fun buildDashMediaSource(uri: Uri): DashMediaSource {
        Logger.d("@@LiveSessionActivity", "buildDashMediaSource: ")
        val mediaItem1 = MediaItem.Builder()
            .setUri(uri)
            .setLiveTargetOffsetMs(0).build()

        return DashMediaSource.Factory(getDataSourceFactory())
            .createMediaSource(mediaItem1)
    }

    fun handleOrientationChange(isPortraitRequested: Boolean) {
        Logger.d("@@LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")

        if(isPortraitRequested) {
            requestedOrientation  = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            binding?.layoutTabs?.tvFirstTab?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            binding?.layoutTabs?.tvSecondTab?.setBackgroundResource(0)

            // The second tab is hidden only when the view model asks. Nothing in this branch shows
            // it again.
            if(mLiveSessionViewModel.shouldHideSecondTab()) {
                binding?.layoutTabs?.tvSecondTab?.hideView()
            }

            binding?.landscapeLayout?.hideView()

            binding?.videoContainer?.let { videoContainer ->
                val layout = videoContainer.layoutParams as ConstraintLayout.LayoutParams
                // Each "!!" throws if binding or parentLayout is null at this point.
                layout.startToStart = binding?.parentLayout?.id!!
                layout.topToTop = binding?.parentLayout?.id!!
                layout.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                layout.endToStart = ConstraintLayout.LayoutParams.UNSET
                // A height of 0 under ConstraintLayout means the size comes from the constraints
                // and the 0.4f value below.
                layout.height = 0
                layout.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                layout.matchConstraintPercentHeight = 0.4f
                layout.marginStart = 0
                layout.marginEnd = 0
                layout.topMargin = 0
                layout.bottomMargin = 0
                videoContainer.layoutParams = layout
            }

            binding?.layoutTabs?.root?.visibility = View.VISIBLE

            binding?.panelContainer?.let { panelContainer ->
                val bottomBarLayoutParams = panelContainer.layoutParams as ConstraintLayout.LayoutParams

                bottomBarLayoutParams.bottomToBottom = binding?.parentLayout?.id!!
                bottomBarLayoutParams.endToEnd = binding?.parentLayout?.id!!
                bottomBarLayoutParams.startToStart = binding?.parentLayout?.id!!
                bottomBarLayoutParams.topToBottom = binding?.layoutTabs?.root?.id!!
                bottomBarLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                bottomBarLayoutParams.height = 0
                bottomBarLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT

                panelContainer.layoutParams = bottomBarLayoutParams
            }

            // Clip-to-outline is off in portrait and on in landscape.
            setSnackbarClipToOutline(false)

        } else {

            // The keyboard is hidden before rotating to landscape.
            hideKeyboard()

            requestedOrientation  = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            binding?.layoutTabs?.root?.visibility = View.GONE

            // 13dp is converted to pixels, so a density of 2.0 gives 26px. The same value is used
            // for all four video margins.
            val sidePanelMargin = DisplayUtils.dpToPx(13F, this).toInt()

            binding?.landscapeLayout?.showView()

            binding?.videoContainer?.let { videoContainer ->
                val videoContainerLayoutParams = videoContainer.layoutParams as ConstraintLayout.LayoutParams
                videoContainerLayoutParams.startToStart = binding?.parentLayout?.id!!
                videoContainerLayoutParams.topToTop = binding?.parentLayout?.id!!
                videoContainerLayoutParams.bottomToBottom = binding?.parentLayout?.id!!
                videoContainerLayoutParams.endToStart = binding?.dividerView?.id!!
                videoContainerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                videoContainerLayoutParams.width = 0
                videoContainerLayoutParams.marginStart = sidePanelMargin
                videoContainerLayoutParams.marginEnd = sidePanelMargin
                videoContainerLayoutParams.topMargin = sidePanelMargin
                videoContainerLayoutParams.bottomMargin = sidePanelMargin

                videoContainer.layoutParams = videoContainerLayoutParams
            }

            binding?.panelContainer?.let { panelContainer ->
                val bottomBarLayoutParams = panelContainer.layoutParams as ConstraintLayout.LayoutParams
                bottomBarLayoutParams.bottomToBottom = binding?.parentLayout?.id!!
                bottomBarLayoutParams.endToEnd = binding?.parentLayout?.id!!
                bottomBarLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
                bottomBarLayoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                bottomBarLayoutParams.topToTop = binding?.parentLayout?.id!!
                bottomBarLayoutParams.height = 0
                // Both sizes are 0, so the panel's size comes from its constraints and the 0.4f
                // value.
                bottomBarLayoutParams.width = 0
                bottomBarLayoutParams.matchConstraintPercentWidth = 0.4f

                panelContainer.layoutParams = bottomBarLayoutParams
            }

            setSnackbarClipToOutline(true)
        }

        // The aspect ratio is recomputed with 0, 0 after the container constraints change.
        adjustExoViewAspectRatio(0, 0)

        // Controls are refreshed in both orientations, after the layout changes.
        refreshControls()
    }

    fun pausePlayer() {
        Logger.d("@@LiveSessionActivity", "pausePlayer: ")

        // Pausing before the player is set up does nothing.
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.playWhenReady = false
        }
    }

    fun bindShowcaseViews(view: View, title : String, desc1: String, desc2: String,buttonTextL : String,buttonTextR :String, leftBtn: View.OnClickListener?, rightBtn: View.OnClickListener?) {

        // Title
        countdownView = view.findViewById(R.id.fancyshowcase_title)

        // Title
        countdownView = view.findViewById(R.id.fancyshowcase_title)

        // Description
        durationText = view.findViewById<TextView>(R.id.fancyshowcase_description1)

        // Description
        statusText = view.findViewById<TextView>(R.id.fancyshowcase_description2)

        // Left button
        leftLayout = view.findViewById(R.id.fancyshowcase_cta1)

        // Right button
        bottomControlsLayout = view.findViewById(R.id.fancyshowcase_cta2)

        // Left button text
        showcaseCta1Text = view.findViewById<TextView>(R.id.fancyshowcase_cta1_txt)

        // Right button text
        showcaseCta2Text = view.findViewById<TextView>(R.id.fancyshowcase_cta2_txt)

        // A null listener leaves any listener set earlier on the button unchanged.
        leftLayout?.let { leftButton ->
            leftBtn?.let {
                leftButton.setOnClickListener(it)
            }
        }

        bottomControlsLayout?.let { rightButton ->
            rightBtn?.let {
                rightButton.setOnClickListener(it)
            }
        }

        // An empty title or description hides its view. A non-empty one only sets the text and
        // never makes a hidden view visible again.
        if (TextUtils.isEmpty(title)) {
            countdownView?.visibility = View.GONE
        } else {
            countdownView?.text = title
        }

        if (TextUtils.isEmpty(desc1)) {
            durationText?.visibility = View.GONE
        } else {
            durationText?.text = desc1
        }

        if (TextUtils.isEmpty(desc2)) {
            statusText?.visibility = View.GONE
        } else {
            statusText?.text = desc2
        }

        if(TextUtils.isEmpty(buttonTextL)) {
            leftLayout?.visibility = LinearLayout.GONE
        } else {
            leftLayout?.visibility = LinearLayout.VISIBLE

            // The side layouts are adjusted only when the left button is shown.
            adjustSideLayouts()

            showcaseCta1Text?.text = buttonTextL
        }

        if(TextUtils.isEmpty(buttonTextR)) {
            bottomControlsLayout?.visibility = LinearLayout.GONE
        } else {
            // Buttons, unlike the texts above, are made visible again when their text is
            // non-empty.
            bottomControlsLayout?.visibility = LinearLayout.VISIBLE
            showcaseCta2Text?.text = buttonTextR
        }
    }

    fun buildHlsMediaSource(uri: Uri): HlsMediaSource {
        Logger.d("@@LiveSessionActivity", "buildHLSMediaSource: ")

        // Chunkless preparation lets HLS prepare from playlist data without first loading media
        // chunks, when the playlist allows it.
        return HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(uri))
    }

    fun updateAvatarVisibility(show: Boolean) {
        if (show) {
            // The user's image is loaded again every time the avatar is shown.
            binding?.layoutAvatar?.root?.showView()

            binding?.layoutAvatar?.ivAvatar?.let {
                Glide.with(this)
                    .load(dataManager.getUserImageUrl())
                    .circleCrop().into(it)
            }
        } else {
            binding?.layoutAvatar?.root?.hideView()
        }
    }

    fun performCleanUp2(delay: Long) {
        Logger.d("@@LiveSessionActivity", "performCleanUp")

        // The whole cleanup runs once after the given delay. Any exception logs a
        // "cleanup_exception" event and finishes the activity, and the finally block clears the
        // view model store on both paths.
        postDelayed({
            try {
                if(isTutorSession()) {
                    setHostLeaving(true)
                    stopHostStream()
                }

                // Only a student session owns the player. The isInitialized check is needed
                // because reading an unset lateinit property throws.
                if(!isTutorSession() && ::simpleExoplayer.isInitialized) {
                    // The player is stopped and emptied before release(). Once released it cannot
                    // be used again, so the PlayerView is detached from it and the surface click
                    // listener is dropped.
                    simpleExoplayer.playWhenReady = false
                    simpleExoplayer.stop()
                    simpleExoplayer.clearMediaItems()
                    simpleExoplayer.clearVideoSurface()
                    simpleExoplayer.release()
                    binding?.playerView?.player = null
                    binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                }

                // The tutor's confirmed end ends the room for everyone (the students are removed
                // from it); every other exit leaves it. If getHmsSdk returns null, neither is sent.
                if (isRoomEndConfirmed) endHmsRoom() else SessionHolder.getHmsSdk()?.leave()

                setRoomLeft(true)

                sessionManager?.dismiss()

                alertDialog?.dismiss()
                getLiveSessionState()?.dismiss()

                // The API 29 cleanup runs only on Android Q and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cleanUpForApi29()
                }

                setCallEnded(true)

                setControlsVisible(false)
                setPlayerActive(false)

                // Clearing the disposables
                if(!compositeDisposable.isDisposed) {
                    compositeDisposable.dispose()
                }

                mLiveSessionViewModel.updateConnectionStatus(false)

                mLiveSessionViewModel.removeListeners()

                if (!isTutorSession()) {
                    removeStudentListeners()
                }

            } catch (e: Exception) {
                Logger.error("@@LiveSessionActivity", "cleanup_exception: $e")

                val b = Bundle()
                b.putString("liveSessionID", liveSessionId.toString())
                b.putString("methodName", "performCleanUp()")
                b.putString("URL", sessionUrl)
                b.putString("userType", getUserType().toString())
                e.printStackTrace()
                b.putString("error", e.toString())

                mLiveSessionViewModel.logEvent(this,"cleanup_exception", b)

                finish()
            } finally {
                // This runs on success as well as failure.
                viewModelStore.clear()
            }
        }, delay)
    }

    fun showCancelHandRaiseDialog(showOnlyLater: Boolean) {
        // Portrait uses the confirm dialog and landscape uses the plain hand-raise dialog. Both
        // get the same strings and a listener bound to that dialog.
        val options = if (isPortraitMode()) {
            HandRaiseConfirmDialog.newInstance(getString(R.string.cancel), getString(R.string.ok), getString(
                R.string.cancel_hand_raise_message), null)
        } else {
            HandRaiseDialog.newInstance(getString(R.string.cancel), getString(R.string.ok), getString(
                R.string.cancel_hand_raise_message), null)
        }
        options.setListener(HandRaiseDialogListener(options, this))
        // The exit string is used as the fragment tag.
        options.show(supportFragmentManager, getString(R.string.exit))
    }

    fun hideSessionOverlays() {
        binding?.errorLayout?.root?.gone()
        binding?.loadingLayout?.root?.gone()
        binding?.waitingLayout?.root?.gone()
    }

    fun logHmsError(e: HMSException, errorType: LiveErrorType) {
        val map: MutableMap<String, Any?> = HashMap()
        map["errorType"] = errorType.name
        map["classStarted"] = classStarted
        // A null mode is logged as the text "null".
        map["isAgora"] = agoraMode.toString()
        SessionHolder.getHmsSdk()?.getRoom()?.hlsStreamingState?.let {
            map["hmsStreamingState"] = it.running
        }
        if (e.localizedMessage != null)
            map["localisedMsg"] = e.localizedMessage + e.code
        // The code is appended to the message, so an error with no message still logs "null"
        // followed by its code.
        map["message"] = e.message + e.code
        map.putAll(e.toAnalyticsProperties())
        LiveAnalytics.logEvent("live_error", map, this)
    }

    fun callStartSession() {
        LogUtils.logDebug("@@LiveSessionActivity", "callStartSession: ")
        // Observed before the start request so that the token it produces is handled.
        mLiveSessionViewModel.getJoinToken().observe(this) { secondaryData: String ->
            handleToken(
                secondaryData
            )
        }

        when {
            // Live class version 1 starts by entity name. Every other version uses the session API
            // with the mode values.
            getDataManager().getLiveClassVersion() == 1 -> mLiveSessionViewModel.startLiveClass(StartLiveClassRequest(paramList.entityName, selectedIndex))
            else -> mLiveSessionViewModel.startSession(selectedIndex, sessionMode, agoraMode)
        }
    }

    /**
     * Every branch only hides the icon. It goes when the participant is removed, when no request
     * is pending or accepted, or when the container is gone.
     */
    fun updateHandRaiseVisibility(removeParticipant: Boolean) {
        if (removeParticipant)
            binding?.ivHandRaise?.gone()
        else {
            if (mLiveSessionViewModel.getHandRaiseStatus().value == HandraiseStatus.HR_REQ || mLiveSessionViewModel.getHandRaiseStatus().value == HandraiseStatus.HR_ACC) {
                if (binding?.handRaiseContainer?.isGone == true)
                    binding?.ivHandRaise?.gone()
            } else
                binding?.ivHandRaise?.gone()
        }
    }

    /**
     * Tutors never see the icon. A student sees it only when not speaking, hand raise is enabled
     * and allowed, and the container is visible.
     */
    fun refreshHandRaiseButton() {
        if (isTutor)
            hideHandRaiseViews()
        else if (!mLiveSessionViewModel.isUserSpeaking(getDataManager().getUserId().toString()) && mLiveSessionViewModel.isHandRaiseEnabled() && binding?.handRaiseContainer?.isVisible == true && mLiveSessionViewModel.isHandRaiseAllowed())
            binding?.ivHandRaise?.visible()
        else
            hideHandRaiseViews()
    }

    fun openEndSessionScreen() {
        startActivity(
            EndSessionActivity.newIntent(
                this,
                sessionTitle,
                isTutor,
                classId,
                isBackAllowed,
                mLiveSessionViewModel.getStudentCount().toString(),
                selectedIndex,
                whoCalledMe,
                agoraMode,
                intent.getStringExtra("PARAM_LIST"),
                screenType,
                entityType,
                getDataManager().organizationDetails?.appIconUrl
            )
        )
    }

    /**
     * When a call end is already under way, HLS is left alone and the call is finished directly.
     */
    fun endRoom() {
        if (isCallEnding)
            finishCall()
        else {
            SessionHolder.getHmsSdk()?.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onError(error: HMSException) {
                    LogUtils.logError("@@LiveSessionActivity", "endRoom: Error: $error")
                    // Both HLS callbacks go to onHlsStreamingStopped, so a failed stop never
                    // blocks teardown.
                    onHlsStreamingStopped()
                }

                override fun onSuccess() {
                    onHlsStreamingStopped()
                }
            })
            // Runs as soon as the stop request is issued, without waiting for either callback.
            SessionHolder.release()
        }
    }

    fun leaveRoom() {
        SessionHolder.getHmsSdk()?.leave(object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                // The error is logged, but onRoomLeft still runs, so leaving always goes ahead.
                onHmsError(error, LiveErrorType.HMS_ERR_END_ROOM)
                onRoomLeft()
            }

            override fun onSuccess() {
                onRoomLeft()
            }
        })
    }

    fun submitPollResponse(data: CreatedPollData, option: OptionData) {
        if (isNetworkConnected()) {
            val submitPollData = SubmitPollData(
                data.pollId,
                data.sessionId,
                getDataManager().getUserId().toString(),
                option.index ?: ""
            )
            SessionHolder.sendPollResponse(submitPollData)
            // The backend counts the answer: sent now, or kept to send when the connection is back
            mLiveSessionViewModel.getPendingPollSubmissions().add(submitPollData)
            if (mLiveSessionViewModel.isSocketConnected()) mLiveSessionViewModel.submitPendingPolls()
            isPollSubmitted = true
        } else {
            // Offline, nothing is sent. The option is kept and isPollSubmitted stays false, so the
            // poll still counts as unanswered.
            selectedOption = option
            isPollSubmitted = false
        }
    }

    fun showConnectedToastMessage(msg: String) {
        // Tied to the activity lifecycle, so a pending show or hide is dropped when the activity
        // is destroyed. A call at t=0 shows the toast at 0.8 s and hides it at 3.8 s.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(800L)
            binding?.connectedToast?.root?.visible()
            binding?.connectedToast?.tvMessage?.text = msg
            delay(3000L)
            binding?.connectedToast?.root?.gone()
        }
    }

    fun disableHandRaise() {
        // Posted with no delay, so the check runs after the current message, once views are
        // settled.
        postDelayedAction({
            if (!isHlsMode() && mLiveSessionViewModel.isHandRaiseEnabled() && !mLiveSessionViewModel.isHandRaiseAllowed() && binding?.handRaiseContainer?.isVisible == true) {
                hideHandRaiseViews()
                binding?.ivHandRaise?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raised_disabled, theme))
            }

        }, 0L)
    }

    fun showExitDialog() {
        logBatchEvent("batch_live_class_end_click", batchName, batchCode)

        val exitDialog = ConfirmationDialog.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            getString(R.string.are_you_sure_you_want_to_quit),
            if (isTutor) getString(R.string.student_will_not_be_able_to_join_again) else ""
        )
        exitDialog.setListener(
            object : ConfirmationDialogListener {
                override fun onPositiveButtonClicked() {
                    isRoomEndConfirmed = isTutor
                    prepareEndSession()
                    // Registered before the end request below is issued, so the response it
                    // triggers is seen here.
                    mLiveSessionViewModel.getEndSessionResponse().observe(this@LiveSessionActivity) { model: EndLiveClassResponseModel? ->
                        if (!mLiveSessionViewModel.isSocketConnected()) {
                            // Only when the socket is down. Player mode 0 is stopped and any other
                            // mode is paused.
                            if (LivePlayer.getInstance().isInitialized() && isPlayerReady)
                                if (getPlayerMode() == 0) {
                                    LivePlayer.getInstance().stop()
                                } else {
                                    LivePlayer.getInstance().pause()
                                }
                        }
                        if (mLiveSessionViewModel.isHmsSession() && isHlsMode())
                            LivePlayer.getInstance().setSessionEnded(true)
                        exitDialog.dismiss()
                        LogUtils.logDebug("@@LiveSessionActivity", "insides endSessionResponse.observe tutor end: ")

                        (application as ValmeraApplication).getRxBus().send(LiveClassEndedEvent(endSessionFlag))
                        model?.data?.shareabilityDialog?.let {
                            (application as ValmeraApplication).getRxBus().send(it)
                        }
                        // The class-ended event and any shareability dialog go out before the
                        // session closes 500 ms later.
                        closeSessionAfterDelay(500L)
                    }

                    if (getDataManager().getLiveClassVersion() == 1)
                        mLiveSessionViewModel.endLiveClass(EndLiveClassRequest(paramList.entityName, selectedIndex))
                    else
                        mLiveSessionViewModel.endSession(selectedIndex, null, agoraMode)
                    // Dismissed right away on confirm. The observer dismisses it again when the
                    // response arrives.
                    exitDialog.dismiss()
                }

                override fun onNegativeButtonClicked() {
                    updateExitDialogState(false)
                    exitDialog.dismiss()
                }
            }
        )
        exitDialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun postStudentAudioStatus(isMute: Boolean) {
        LogUtils.logDebug("@@LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
        // Nothing is muted or broadcast unless student audio is enabled.
        if (mLiveSessionViewModel.isStudentAudioEnabled()) {
            SessionHolder.getHmsSdk()?.getLocalPeer()?.audioTrack?.setMute(isMute)

            // The mute state travels as the message type. Send results are ignored.
            SessionHolder.getHmsSdk()?.sendBroadcastMessage("", if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
                object : HMSMessageResultListener {
                    override fun onError(error: HMSException) {}

                    override fun onSuccess(hmsMessage: HMSMessage) {}
                })
        }
    }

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
        SessionHolder.getHmsSdk()?.getRoom()?.hlsStreamingState?.let {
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
                        Glide.with(this@LiveSessionActivity)
                            .load(getDataManager().getUserImageUrl()).circleCrop()
                            .into(it)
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
                if (SessionHolder.getParticipants().size <= 1) {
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
            if (SessionHolder.getHmsSdk() == null)
                SessionHolder.setHmsSdk(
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
                val chatState = if (!SessionHolder.isChatDisabled()) {
                    "CHAT_ENABLED"
                } else {
                    "CHAT_DISABLED"
                }
                SessionHolder.updateTutorState(
                    micMuted,
                    videoDisabled,
                    SessionHolder.isChatDisabled(),
                    getDataManager().getSessionData()
                )
                metaData = HMSMetaData(
                    chatStatus = chatState,
                    micStatus = mutedState,
                    videoStatus = videoState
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
            SessionHolder.getHmsSdk()?.join(config, this)
        }
    }

    fun showParticipantCard(position: Int, name: String) {
        binding?.tutorBanner?.apply {
            root?.visible()
            nameText?.text = name
            avatar?.let {
                Glide.with(this@LiveSessionActivity)
                    .load(getDataManager().getUserImageUrl()).circleCrop()
                    .into(it)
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

    fun logAudioError(e: Exception?, showMessage: Boolean) {
        if (showMessage) showToastRes(R.string.label_audio_error_live_error)
        val map = hashMapOf<String, Any>(
            "class_started" to classStarted,
            "is_agora" to (agoraMode ?: -1),
        )

        val hmssdk = SessionHolder.getHmsSdk()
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

    fun loadBlockedPackages() {
        val sharedPrefs: SharedPreferences =
            getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val json: String? = sharedPrefs.getString("packages", null)

        // A missing or empty preference skips the callback; a parse failure is logged to
        // Crashlytics and the callback is not called either.
        if (json.isNotNullAndNotEmpty()) {
            try {
                val type: Type = StringListTypeToken().type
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
        SessionHolder.getChatCount().observe(this) { chatCount ->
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

        val hmssdk = SessionHolder.getHmsSdk()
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
                    SessionHolder.eventBus().removeEvent(TutorMicMutedEvent())
                } else if (hmsMetaData.micStatus == "TUTOR_MIC_UNMUTED") {
                    SessionHolder.eventBus().removeEvent(TutorMicUnmutedEvent())
                }
                if(hmsMetaData.videoStatus == "TUTOR_VIDEO_ENABLED") {
                    SessionHolder.eventBus().removeEvent(TutorVideoEnabledEvent())
                } else if(hmsMetaData.videoStatus == "TUTOR_VIDEO_DISABLED") {
                    SessionHolder.eventBus().removeEvent(TutorVideoDisabledEvent())
                }
                // Chat events are removed only when the stored chat permission already agrees with
                // the tutor's metadata.
                if (hmsMetaData.chatStatus == "CHAT_ENABLED") {
                    if (SessionHolder.isChatAllowed().get()) {
                        SessionHolder.eventBus().removeEvent(ChatEnabledEvent())
                    }
                } else if (hmsMetaData.chatStatus == "CHAT_DISABLED") {
                    if (!SessionHolder.isChatAllowed().get()) {
                        SessionHolder.eventBus().removeEvent(ChatDisabledEvent())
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
            runOnUiThread { showPausedVideoLabel(this) }
        }
        if (isMicDisabled) {
            mLiveSessionViewModel.setMicDisabled(isMicDisabled)
            runOnUiThread { showMicDisabledToast(this) }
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
                if (supportFragmentManager.backStackEntryCount > 0 || isChatOpen() ||
                    (::bitratePopupMenu.isInitialized && bitratePopupMenu.getPopupWindow().isShowing)) {
                    isHideScheduled = false
                    return@postDelayed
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
        val peers = SessionHolder.getHmsSdk()?.getPeers()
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
                    SessionHolder.getHmsSdk()?.changeRole(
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

    override fun showMessage(message: String?) = runOnUiThread { showNetworkFailure(this, message.orEmpty()) }

    fun initEventListeners() {
        Logger.d("@@LiveSessionActivity", "initEventListeners: ")
        // Posting defers resetUiState until the current main-thread message has finished.
        Handler(Looper.getMainLooper()).post {
            resetUiState(this)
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
            showErrorDialog(this, error)
        }
        mLiveSessionViewModel.getJoinErrorMessage().observe(this) { error ->
            showJoinErrorDialog(this, error)
        }
        mLiveSessionViewModel.getErrorResponses().observe(this) { error ->
            onSessionErrorResponse(this, error)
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

    @SuppressLint("ClickableViewAccessibility")
    fun initExoPlayer() {

        Logger.d("@@LiveSessionActivity", "initExoPlayer: ")

        // The surface view is marked inactive and hidden before the player view is shown, so only
        // one video view is visible at a time.
        mLiveSessionViewModel.setSurfaceViewActive(false)

        binding?.surfaceView?.visibility = View.GONE   //SURFACE VIEW
        binding?.playerView?.visibility = View.VISIBLE

        // Screen shares fill the whole view even if that stretches the picture. Camera video keeps
        // its aspect ratio, scaled to the view's width.
        if (isScreenSharing) {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        } else {
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }

        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()

        val trackSelectionFactory = TrackSelectionFactory()
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        // Targets 30,000,000 bytes of buffer. Because time thresholds take priority, the buffer
        // durations decide when loading stops even after that byte target is reached.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setTargetBufferBytes(30000000)
            .setPrioritizeTimeOverSizeThresholds(true).build()

        // initExoPlayer is re-entered from the error callbacks below, so the previous player is
        // released before a new one replaces it; otherwise the old player would keep its decoders
        // and network loads.
        if (this::simpleExoplayer.isInitialized) {  // check if it was initialised then releasing
            Logger.e("@@LiveSessionActivity", "Exo Player was already init releasing it")
            simpleExoplayer.release()
        }

        // The activity itself is passed as the MediaSourceFactory, so the media sources are
        // created by this class.
        simpleExoplayer = SimpleExoPlayer.Builder(
            this,
            DefaultRenderersFactory(this),
            trackSelector,
            this,
            loadControl,
            bandwidthMeter,
            DefaultAnalyticsCollector(Clock.DEFAULT)
        )
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .build()

        // EXACT seeks land on the requested position instead of the nearest sync frame. This can
        // cost extra decoding time.
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)

        preparePlayer(exoPlayerUrl)
        // The player is attached to the view after preparePlayer has been called with
        // exoPlayerUrl.
        binding?.playerView?.player = simpleExoplayer

        if (!isPlayerInitialised) {
            isPlayerInitialised = true
        }
        simpleExoplayer.playWhenReady = true
        simpleExoplayer.seekTo(recoveryRetryCount, seekPositionMs)
        simpleExoplayer.addListener(object : Player.Listener {

            override fun onPlayerError(error: PlaybackException) {

                // Only ExoPlaybackException is handled. Other PlaybackException types, and
                // ExoPlaybackException types not listed here, are neither logged nor retried.
                if (error is ExoPlaybackException) {
                    when (error.type) {
                        ExoPlaybackException.TYPE_SOURCE -> {
                            Logger.e("@@LiveSessionActivity", "onPlayerError: TYPE_SOURCE: " + error.getSourceException().message)
                            // Source errors rebuild the player only while the tutor is connected
                            // and the session is active; handlePlayerError runs in every case.
                            if (isTutorConnected()) {
                                if (mLiveSessionViewModel.isSessionActive()) {
                                    // The rebuild is launched on the main dispatcher instead of
                                    // being called directly, so the failing player's callback
                                    // returns before that player is released.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        initExoPlayer()
                                    }
                                }
                            }
                            handlePlayerError(error, false)
                        }
                        ExoPlaybackException.TYPE_UNEXPECTED -> {
                            Logger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_UNEXPECTED: " + error.getUnexpectedException().message
                            )
                            handlePlayerError(error, false)
                        }
                        ExoPlaybackException.TYPE_RENDERER -> {
                            Logger.e(
                                "@@LiveSessionActivity",
                                "onPlayerError: TYPE_RENDERER: " + error.getRendererException().message
                            )

                            // Renderer errors always rebuild the player after 2000 ms, whatever
                            // the tutor or session state, and handlePlayerError still runs at
                            // once.
                            postDelayed({ initExoPlayer() },
                                2000
                            )
                            handlePlayerError(error, false)
                        }
                        ExoPlaybackException.TYPE_REMOTE -> {
                            Logger.e("@@LiveSessionActivity", "onPlayerError: TYPE_REMOTE: " + error.message)
                            handlePlayerError(error, false)
                        }
                    }
                }
            }

            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                // Once the session has ended, state changes are ignored, so no buffering indicator
                // shows and an idle player is not prepared again.
                if (isSessionEnded()) {
                    return
                }
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        Logger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_BUFFERING: $playbackState")
                        setBuffering(true)
                    }
                    Player.STATE_ENDED -> {
                        Logger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_ENDED: $playbackState")
                    }
                    Player.STATE_IDLE -> {
                        Logger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_IDLE: $playbackState")
                        // Posting prepare with a 0 ms delay lets this state callback return before
                        // the player is prepared again, so an idle player is always re-prepared
                        // while the session is running.
                        postDelayed(
                            { simpleExoplayer.prepare() },
                            0
                        )
                    }
                    Player.STATE_READY -> {
                        setBuffering(false)
                        Logger.d("@@LiveSessionActivity", "onPlayerStateChanged: STATE_READY: $playbackState")
                        // In a tutor session every READY jumps back to the default position, so
                        // viewers stay at the live edge after buffering.
                        if(isTutorSession()){
                            CoroutineScope(Dispatchers.Main).launch {
                                simpleExoplayer.seekToDefaultPosition()
                            }
                        }
                    }
                }
            }

            // Runs when the first frame of a newly built player is drawn. It hides the loading UI,
            // starts the session and reports a poll count of 1.
            override fun onRenderedFirstFrame() {   // it means at least one frame has been rendered.
                Logger.d("@@LiveSessionActivity", "initExoPlayer: onRenderedFirstFrame: ")
                updateMicState(false)
                binding?.loadingText?.let {
                    ViewUtils.hide(
                        it
                    )
                }
                binding?.loadingLayout?.root?.visibility = View.GONE
                binding?.statusText?.visibility = View.GONE
                getLiveSessionState()?.dismiss()
                triggerStartSession()
                triggerPollCount(1)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val text =
                    " width :" + videoSize.width + " height :" + videoSize.height
                Logger.d("@@LiveSessionActivity", "onVideoSizeChanged:$text")
                val temp: MutableMap<String, String> = HashMap()
                temp["Video resolution"] = text

                // The quality menu is built once per visible quality button. If getVideoQualities
                // is empty the button stays hidden, so the menu is built again on the next size
                // change.
                if (binding?.controlsLayout?.qualityButton?.visibility != View.VISIBLE) {  //only if the quality button isn't shown yet
                    mLiveSessionViewModel.setTrackSelector(trackSelector)
                    bitratePopupMenu =
                        BitratePopupMenu(
                            getDataManager().getStreamData(),
                            VideoQualityCallback(this@LiveSessionActivity)
                        )
                    mLiveSessionViewModel.setVideoResolution(videoSize.height.toString())
                    val bitRateList = mLiveSessionViewModel.getVideoQualities()
                    bitratePopupMenu.setup(
                        this@LiveSessionActivity,
                        trackSelector,
                        bitRateList
                    )
                    if (mLiveSessionViewModel.getVideoQualities().size > 0) {
                        binding?.controlsLayout?.qualityButton?.let { ViewUtils.show(it) }
                    }
                }
            }
        })

        simpleExoplayer.addAnalyticsListener(object : AnalyticsListener {

            override fun onAudioCodecError(
                eventTime: AnalyticsListener.EventTime,
                audioCodecError: Exception
            ) {
                super.onAudioCodecError(eventTime, audioCodecError)
                Logger.e("@@LiveSessionActivity", "onAudioCodecError: ${audioCodecError.message}")
                handleAudioError(audioCodecError, false)
            }

            override fun onAudioSinkError(
                eventTime: AnalyticsListener.EventTime,
                audioSinkError: Exception
            ) {
                super.onAudioSinkError(eventTime, audioSinkError)
                val count: Int = eventTime.currentTimeline.windowCount
                audioSinkError.printStackTrace()
                Logger.e("@@LiveSessionActivity", "onAudioSinkError: $count ${Unit}")
                handleAudioError(audioSinkError, false)
                // The recovery (next item, default position, prepare) is posted with runOnUiThread
                // so the player is accessed from the UI thread.
                runOnUiThread { PlayerErrorRecovery(this@LiveSessionActivity)() }
            }
        })
    }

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
        binding?.ivHandRaise?.setOnClickListener(this)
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
        // visible one goes to closeSideMenu().
        val isFragmentHidden = binding?.fragmentContainer?.visibility == View.GONE
        if (isFragmentHidden) {
            Logger.d("@@LiveSessionActivity","showSideMenuFragment: showing fragment")
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
            binding?.fragmentContainer?.let { ViewUtils.show(it) }
        } else {
            Logger.d("@@LiveSessionActivity","showSideMenuFragment: disposing fragment")
            closeSideMenu()
        }
        // Layout is re-applied for the current orientation after the container's visibility may
        // have changed.
        handleOrientationChange(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    }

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

        val hmsSdkManager = SessionHolder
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
                chatStatus = chatEnabled,
                micStatus = micState,
                videoStatus = videoState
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
                    if (!ViewUtils.isVisible(binding?.layoutNoInternet)) {
                        binding?.layoutNoInternet?.let { ViewUtils.show(it) }
                    }
                }
                Logger.d("@@LiveSessionActivity", "Internet Disconnected")
            }
        }
    }

    @SuppressLint("WrongConstant")
    fun showSnackbar(text: String, duration: Int, msgType: Int) {
        // Posted with zero delay, so the snackbar is built on the main thread after the current
        // work finishes, and never once the activity is finishing.
        postDelayed( {
            prepareSnackbar(text)
            // Show snackbar on the activity
            binding?.liveControlsLayout?.root?.visibility = View.VISIBLE
            val snackbarParent = findViewById<View>(R.id.flSnackbarParent)
            snackbar = Snackbar.make(snackbarParent, text, duration)
            snackbar?.addCallback(object:Snackbar.Callback() {

                // Marks the snackbar pending state as 1 on dismissal and 2 when shown. Neither is
                // recorded once the activity is finishing.
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    Logger.d(TAG, "onDismissed event: $event")
                    if (!isFinishing) {
                        getDataManager().setSnackbarPending(1)
                    }
                }

                override fun onShown(snackbar: Snackbar?) {
                    if (!isFinishing) {
                        Logger.d(TAG, " onShow: ")
                        getDataManager().setSnackbarPending(2)
                        showingSnackbar = true
                    }
                }
            })
            snackbar?.addCallback(SnackbarCallback(this))
            if (msgType == LiveMessageType.NETWORK_DISCONNECTED.ordinal) {
                this.snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_FF4C4C))
            } else if (msgType ==  LiveMessageType.NETWORK_CONNECTED.ordinal) {
                this.snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_34C176))
            } else if (msgType ==  LiveMessageType.SESSION_TIMER_UPDATE.ordinal || msgType == DEFAULT_INT_VALUE) {
                this.snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.colorSkyBlue))
            } else if (msgType ==  LiveMessageType.TUTOR_NETWORK_DISCONNECTED.ordinal) {
                this.snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.gray_dark))
            }

            // Known message types, and 0, get a full-width, centred banner. Any other type falls
            // to the else branch: a sky-blue, content-sized snackbar at the bottom.
            val params = if (msgType == LiveMessageType.NETWORK_DISCONNECTED.ordinal
                || msgType ==  LiveMessageType.NETWORK_CONNECTED.ordinal
                || msgType ==  LiveMessageType.SESSION_TIMER_UPDATE.ordinal
                || msgType ==  LiveMessageType.TUTOR_NETWORK_DISCONNECTED.ordinal
                || msgType == DEFAULT_INT_VALUE) {
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    val textview =
                        this@LiveSessionActivity.snackbar?.view?.findViewById<View>(R.id.snackbar_text) as TextView
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        textview.textAlignment = View.TEXT_ALIGNMENT_CENTER;
                    } else{
                        textview.gravity = Gravity.CENTER_HORIZONTAL
                    }
                    val textSize = resources.getDimensionPixelSize(R.dimen._5ssp).toFloat()
                    textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    this.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM;
                    // Tutor sessions lift the banner 190 px and other sessions 250 px above its
                    // bottom position.
                    if (isTutorSession()) {
                        this@LiveSessionActivity.snackbar?.view?.translationY =  -190f
                    } else {
                        this@LiveSessionActivity.snackbar?.view?.translationY = -250f
                    }
                }
            } else {
                this.snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.colorSkyBlue))
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }

            }
            this.snackbar?.view?.layoutParams = params
            this.snackbar?.setAnimationMode(1)
            this.snackbar?.show()
            // Showing a banner while a poll is active and the tutor is connected also dismisses
            // that poll.
            if (isPollActive() && isTutorConnected()) {
                triggerDismissPoll()
            }
        }, 0L)
    }

    /**
     * Runs the action on the main looper only while the activity is not finishing, so late
     * callbacks never touch a closing screen. Afterwards it removes any queued copies of this same
     * runnable instance; other posted runnables are untouched.
     */
    fun postDelayed(action: () -> Unit, delayMillis: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!this@LiveSessionActivity.isFinishing) {
                    action()
                }
                mainHandler.removeCallbacks(this)
            }
        }, delayMillis)
    }

    fun setPollData(opData: CreatedPollData? , showPollStatic: Boolean) {
        // While the camera is enabled the poll data is ignored entirely, and the pending flag is
        // left as it was.
        if(!isCameraEnabled) {
            isPollPending2 = false
            // 65 is 'A' in ASCII. The code advances it for every option, including options that
            // have text, so an empty third option becomes "C". Past 26 options the labels run
            // beyond 'Z'.
            var alphaCode = 65
            createdPollData = opData
            // Options without text are labelled A, B, C... by their position
            createdPollData?.optionList?.forEach {
                if (it.text == "") it.text = alphaCode.toChar().toString()
                alphaCode += 1
            }
            // Existing responses are kept; an empty list is set only when there are none.
            if(!mLiveSessionViewModel.hasPollResponses()) {
                mLiveSessionViewModel.setPollResponses(ArrayList())
            }
            runOnUiThread {
                onPollStateChanged(showPollStatic , this)
            }

        }
    }

    fun setDefaultParticipantCount() {
        // Only tutors with participant count enabled see the starting count of one out of one.
        if(mLiveSessionViewModel.isParticipantCountEnabled() && isTutor) {
            Logger.d(TAG, "setDefaultParticipantCountForTutor: inside if")
            binding?.liveControlsLayout?.tvParticipantCount?.text = mLiveSessionViewModel.getParticipantCountText(SINGLE_PARTICIPANT_COUNT,
                SINGLE_PARTICIPANT_COUNT
            )
        }
    }

    fun setHostDetails(hostName: String) {
        binding?.hostDetailsLayout?.root?.let {
            ViewUtils.show(it)
        }
        binding?.hostDetailsLayout?.tvHostName?.text = hostName
        binding?.hostDetailsLayout?.ivHostImage?.let {
            com.bumptech.glide.Glide.with(this).load(getDataManager().getUserImageUrl()).circleCrop().into(it)
        }
        (binding?.hostDetailsLayout?.tvClose)?.setOnClickListener { view -> onCloseClicked(this, view) }
    }

    /**
     * The given provider is not used; a new DefaultMediaSourceFactory bound to this activity is
     * returned.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSourceFactory {
        return DefaultMediaSourceFactory(this@LiveSessionActivity)
    }

    /**
     * The leaving callback is handed to the UI thread. The closed event, which carries the
     * possibly null audio flag, the store reset and the resource release then follow in that order
     * before finish().
     */
    fun leaveSession() {
        runOnUiThread {
            onSessionLeaving(this)
        }
        (this.application as ValmeraApplication).getEventBus()
            .send(LiveSessionClosedEvent(isAudioEnabled))
        SessionStore.reset()
        releaseResources()
        finish()
    }

    fun showDisconnectingDialog() {
        disconnectingDialog = DisconnectingDialog.newInstance(getString(R.string.disconnecting), "")
        disconnectingDialog?.show(supportFragmentManager, TAG)
    }

    fun initSession() {
        Logger.d(TAG, "initSession: ")
        // -1 means no session is selected, and then nothing happens.
        if (selectedIndex != -1) {
            val sessionTitleWithTime =
                "$sessionTitle ${
                    StringUtils.formatDate(
                        Calendar.getInstance().timeInMillis,
                        DateUtils.TIMESTAMP_FORMAT
                    )
                }"
            // After a lost connection the session is only reconnected. No observers are added and
            // the timestamped title is not used.
            if(connectionLost) {
                mLiveSessionViewModel.reconnectSession()
                return
            }

            // For session type 1, a rejoining tutor loads the existing session, while everyone
            // else goes through the join observer.
            if (getDataManager().getLiveSessionType() == 1) {
                if (isTutor) {
                    if (paramList.rejoin) {
                        mLiveSessionViewModel.getExistingSessionLiveData().observe(
                            this
                        ) {
                            onExistingSessionLoaded(this, it)
                        }
                        mLiveSessionViewModel.fetchRejoinSession(paramList.entityType, selectedIndex)
                    } else {
                        observeJoinSession()
                    }
                } else {
                    observeJoinSession()
                }
            } else {
                // For other types, tutors fetch their own session, and students join with the
                // title plus the current timestamp.
                if (isTutor) {
                    mLiveSessionViewModel.getExistingSessionLiveData().observe(
                        this
                    ) {
                        onExistingSessionUpdated(this, it)
                    }
                    mLiveSessionViewModel.fetchTutorSession(selectedIndex, agoraMode)
                } else {
                    mLiveSessionViewModel.getExistingSessionLiveData().observe(
                        this
                    ) {
                        onExistingSessionResult(this, it)
                    }
                    mLiveSessionViewModel.joinSession(
                        selectedIndex,
                        isTutor,
                        sessionMode,
                        currentIndex,
                        classId,
                        sessionTitleWithTime,
                        agoraMode,
                        paramList
                    )
                }
            }
        }
    }

    fun observeInternetFlowDialog() {
        Logger.d(TAG, "observeInternetFlowNotWorkingDialog: ")
        // The dialog is created once and reused, but the observer below is added on every call.
        if(internetFlowDialog == null) {
            trackCallSource(
                6,
                "initialiseFallbackAlertDialog"
            )
            internetFlowDialog = createNetworkFailedDialog()

        }
        mLiveSessionViewModel.getInternetFlowNotWorkingLiveData().observe(
            this
        ) {
            observeInternetFlowNotWorkingDialog(this, it)
        }
    }

    fun setLeaveButtonText() {
        val text = if (isTutor) getString(R.string.end_live) else getString(R.string.leave)
        binding?.liveControlsLayout?.tvLeave?.text = text
    }

    fun startFloatingAnimation() {
        // Tutors never get a watermark or the orbit animation.
        if (isTutor.not()) {
            CoroutineScope(Dispatchers.Main).launch {
                if (mLiveSessionViewModel.getUserWatermarkFlag().isTrue()) {
                    binding?.tvWatermarkName?.text = getDisplayTitle()
                    binding?.tvWatermarkContact?.text =
                        getDataManager().getUserName() ?: getDataManager().getUserEmail()
                    binding?.llWatermarkInfo?.visibility = View.VISIBLE
                    binding?.llFloatingWatermark?.visibility = View.VISIBLE
                }
                if (mLiveSessionViewModel.getOrgDetails()?.isWatermarkImg.isTrue()) {
                    // A blank watermark URL falls back to the app icon URL
                    val watermarkImageUrl = mLiveSessionViewModel.getOrgDetails()?.let {
                        var url = it.waterMarkUrl
                        // A blank watermark URL falls back to the app icon URL. If that is not
                        // valid either, the launcher icon is loaded.
                        if (url.isBlank()) {
                            url = it.appIconUrl
                        }
                        url
                    }

                    if (watermarkImageUrl.isValid()) {
                        binding?.ivWatermark?.let { imageView ->
                            Glide.with(this@LiveSessionActivity).load(watermarkImageUrl).into(imageView)
                        }
                    } else {
                        binding?.ivWatermark?.let { imageView ->
                            Glide.with(this@LiveSessionActivity)
                                .load(co.valmera.app.R.mipmap.ic_launcher).into(imageView)
                        }
                    }

                    // The alpha range is 0 to 255, so 130 draws the image about half opaque.
                    binding?.ivWatermark?.imageAlpha = 130
                    binding?.ivWatermark?.visibility = View.VISIBLE
                }

                // The orbit starts only 5 seconds after the watermark content has been set.
                delay(5000)

                val radius = 1000f
                val orbitSpeed = 30000L
                // Circular path the floating watermark moves along
                val orbitPath = Path()
                // "radius" is passed as the right and bottom bounds, so the circle is 1000 px
                // across, centred at (500, 500). The 359-degree sweep leaves a one-degree gap that
                // each RESTART jumps.
                orbitPath.arcTo(
                    0f,
                    0f,
                    radius,
                    radius,
                    0f,
                    359f,
                    true
                )

                val animator =
                    ObjectAnimator.ofFloat(binding?.llFloatingWatermark, View.X, View.Y, orbitPath).apply {
                        duration = orbitSpeed
                        repeatCount = ObjectAnimator.INFINITE
                        repeatMode = ObjectAnimator.RESTART
                    }
                animator.start()
            }
        }
    }

    fun postDisposeOnUi() {
        // Dismissing the snackbar touches views, so it is posted to the UI thread whatever thread
        // calls this.
        runOnUiThread {
            dismissSnackbar(this)
        }
    }

    fun applyExistingData(data: ExistingData) {
        sessionStartTime = data.expectedDuration
        // The limit is always the value from the session data plus 300. For example, an expected
        // duration of 3600 gives 3900.
        durationLimit = sessionStartTime + 300L
        isScreenSharing = data.isWeb == 1
        isHandRaised = data.isSchedule == 1
        sessionTitle = data.title
        batchCode = data.batchCode
        classId = data.type
        mLiveSessionViewModel.setIsLocalLogEnabled(data.isLocalLogEnabled)
        data.streamKey?.let {
            mLiveSessionViewModel.setAntMediaStreamKey(it)
        }
        // An empty title keeps whatever the toolbar already shows.
        if (sessionTitle != "")
            binding?.layoutToolbar?.tvSessionTitle?.text = sessionTitle
        // The stream key is set before publishing, so publishing uses it when present. A null key
        // leaves the earlier value as it was.
        mLiveSessionViewModel.publishStream()
    }

    fun startPlayback(exoPlayerUrl: String) {
        Logger.d("@@LiveSessionActivity", "startPlayback: exoPlayerURL: $exoPlayerUrl")
        // This runs on the main thread because every step touches views or dialogs.
        lifecycleScope.launch(Dispatchers.Main) {
            setStatusMessage(exoPlayerUrl)
            setConnected(this@LiveSessionActivity, true)
            triggerRefreshPollCount()
            triggerHideLoading()

            binding?.llLoader?.visibility = View.GONE
            binding?.tvLoaderMessage?.visibility = View.GONE
            getLiveSessionState()?.dismiss()
            triggerStartSession()
            // The event is posted last, so listeners see the loader hidden and the session
            // started.
            SessionHolder.eventBus().post(
                PlaybackStartedEvent()
            )
        }
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // A new factory wrapping the activity's data source factory is built for every media item.
        return DefaultMediaSourceFactory(getDataSourceFactory()).createMediaSource(mediaItem)
    }

    fun observeViewModel() {
        mLiveSessionViewModel.bitratePopupMenuLiveData.observe(this) {
            observePollCountVisibility(this, it)
        }

        mLiveSessionViewModel.createdPollDataLiveData.observe(this) {
            observeLiveDataEvents(this, it)
        }
        mLiveSessionViewModel.handRaiseAcceptStatus.observe(this) {
            observeHandRaiseEvents(this, it)
        }
    }

    fun setFitScreenView() {
        Logger.d("@@LiveSessionActivity", "setFitScreenView: ")
        binding?.clSidePanel?.show()
        resetViewLayout()
        binding?.layoutToolbar?.root?.show()
        binding?.layoutToolbar?.root?.show()
        binding?.layoutToolbar?.ivFullScreen?.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                co.valmera.app.R.drawable.ic_new_maximize,
                null
            )
        )

        // A 16 dp margin on all four sides sets the video apart from the root and the side panel.
        val margin = DisplayUtils.dpToPx(16f)
        binding?.flVideoContainer?.let { view ->
            val params = view.layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = binding?.clRoot?.id!!
            params.endToStart = binding?.clSidePanel?.id!!
            params.topToTop = binding?.clRoot?.id!!
            params.bottomToBottom = binding?.clRoot?.id!!
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            // MATCH_CONSTRAINT fills the gap between the root's start and the side panel's start.
            params.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

            // add margin
            params.marginStart = margin
            params.marginEnd = margin
            params.topMargin = margin
            params.bottomMargin = margin
            view.layoutParams = params
        }

        binding?.flVideoContainer?.setBackgroundResource(co.valmera.app.R.drawable.less_rounded_corners)
        // The scale type is stored in the view model as well as applied, so both stay in step.
        mLiveSessionViewModel.setScaleType(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
        binding?.surfaceViewRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    }

    fun startTimer(time: Long) {
        countDownTimer = RtmpCountdownTimer(time, this)
        // The poll is marked running before the countdown starts.
        isPollRunning = true
        countDownTimer?.start()
    }

    fun disposeHlsView() {
        Logger.d("@@LiveSessionActivity", "disposeHlsView")

        lifecycleScope.launch {
            triggerResetPollState()

            postDelayed({ resetViewLayout() }, 0L)
        }
    }

    fun setFullScreenView() {
        Logger.d("@@LiveSessionActivity", "setFullScreenView: ")
        binding?.clSidePanel?.gone()
        setControlsVisibility(false)
        binding?.layoutToolbar?.ivFullScreen?.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                co.valmera.app.R.drawable.ic_new_minimize,
                null
            )
        )
        binding?.layoutToolbar?.root?.gone()

        binding?.flVideoContainer?.let { view ->
            val params = view.layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = binding?.clRoot?.id!!
            params.endToEnd = binding?.clRoot?.id!!
            params.topToTop = binding?.clRoot?.id!!
            params.bottomToBottom = binding?.clRoot?.id!!
            // The end must be cleared from the side panel. Otherwise it would still be tied to the
            // hidden panel alongside the root's end.
            params.endToStart = ConstraintLayout.LayoutParams.UNSET
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.marginStart = 0
            params.marginEnd = 0
            params.topMargin = 0
            params.bottomMargin = 0
            view.layoutParams = params
        }
        // The rounded background is removed before the plain black fill is set.
        binding?.flVideoContainer?.setBackgroundResource(0)
        binding?.flVideoContainer?.setBackgroundColor(resources.getColor(co.valmera.app.R.color.black))
    }

    fun endHmsRoom() {
        SessionHolder.getHmsSdk()?.endRoom(TRAINER_FINISHED_SESSION, true, object : HMSActionResultListener {
            // The session is exited even when ending the room fails, so the user is never left in
            // it.
            override fun onError(error: HMSException) {
                Logger.e(TAG, "endRoom: Error: $error")
                exitLiveSession()
            }

            // The sink is removed before the fallback view is released, and only when local video
            // was shown.
            override fun onSuccess() {
                if (mLiveSessionViewModel.isLocalVideoShown()) {
                    binding?.wvFallBack?.let { hmsVideoTrack?.removeSink(it) }
                    binding?.wvFallBack?.release()
                }
                onRoomEnded()
            }
        })
    }

    fun initWebRtc() {
        Logger.d(TAG, "initWebRtc: ")
        // setWebRtcRequested(true) follows the join, so repeated calls start WebRTC at most once
        // until the flag is reset.
        if (!mLiveSessionViewModel.isStudentInWebRtc() && !mLiveSessionViewModel.isWebRtcRequested()) {
            Logger.d(TAG, "initWebRtc: isStudentInWebRtc: false")
            joinWebRtc()
            mLiveSessionViewModel.setWebRtcRequested(true)
            mLiveSessionViewModel.isWebRtc(true)
        }
    }

    private fun switchStudentToHls() {
        Logger.d(TAG, "switchStudentToHls: zeroLag?: ${mLiveSessionViewModel.isZeroLagSession()}")
        // Zero-lag sessions never fall back to HLS here; the WebRTC flag and view are left
        // untouched.
        if (mLiveSessionViewModel.isZeroLagSession()) return
        mLiveSessionViewModel.isWebRtc(false)
        startHlsViewRole()
        hideMicStatus()
        // A zero delay still posts these updates after startHlsViewRole has run.
        runDelayed({
            updateMicState(true)
            binding?.throwableLayout?.ivIcon?.makeVisible()
            binding?.throwableLayout?.tvTitle?.makeInvisible()
            binding?.tvStatus?.makeVisible()
            binding?.tvStatus?.text =
                getString(R.string.rejoining_the_live_session)
        }, 0)
    }

    private fun endLiveSession() {
        Logger.d(TAG, "endLiveSession: ")
        stopCountDownTimer()
        val role = getDataManager().getAntMediaRole()
        // Role 1 stops the batch live with the room name and selected index. Other roles end the
        // meeting instead, and selectedIndex stays -1 if nothing was selected.
        if (role == 1) {
            val index = selectedIndex
            val roomId = paramList.entityName
            mLiveSessionViewModel.endLiveSession(StopBatchLive(roomId, index))
        } else {
            // The observer is attached before endMeeting, so the response cannot arrive before
            // anyone listens.
            mLiveSessionViewModel.getEndLiveClassResponse()
                .observe(this, {
                    onEndLiveClassResponse(it)
                })

            mLiveSessionViewModel.endMeeting(selectedIndex, null, agoraMode)
        }
    }

    private fun createOkDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setPositiveButton("OK") { d, p -> onDialogConfirm(d, p) }
            .setCancelable(false)
            .create()
    }

    private fun switchStudentViewToZeroLagLive() {
        Logger.d(TAG, "switchStudentViewToZeroLagLive: ")
        // Only students switch views; tutors return unchanged.
        if (isTutor) return
        lifecycleScope.launch(Dispatchers.Main) {
            triggerResetPollState()
            binding?.throwableLayout?.ivIcon?.makeVisible()
            binding?.throwableLayout?.tvTitle?.makeInvisible()
            binding?.tvStatus?.makeVisible()
        }
    }

    private fun switchToHandRaiseView() {
        Logger.d(TAG, "switchViewToWebRtc: isWebRtc requested:")
        lifecycleScope.launch {
            updateMicState(true)
            // In a zero-lag session the web socket is closed before the session state is
            // refreshed.
            if (mLiveSessionViewModel.isZeroLagSession()) {
                disconnectWebSocket()
            }
            refreshSessionState()
            binding?.wvFallBack?.makeVisible()
            updateMicState(false)
            binding?.throwableLayout?.ivIcon?.makeVisible()
            binding?.throwableLayout?.tvTitle?.makeInvisible()
        }
    }

    fun runHmsActionDelayed(delayMillis: Long) {
        runDelayed({
            SessionHolder.execute(object : HMSActionResultListener {
                // Both outcomes are ignored; only the delayed execution matters.
                override fun onError(error: HMSException) = Unit

                override fun onSuccess() = Unit
            })
        }, delayMillis)
    }

    /**
     * A pending poll keeps its created data through one clear. The pending flag is then reset, so
     * the next call drops the data as well.
     */
    fun clearPollData() {
        countDownTimer?.cancel()
        if (!isPollPending) {
            createdPollData = null
            mLiveSessionViewModel.setPollData(null)
        }
        selectedOptionData = null
        mLiveSessionViewModel.setPollVisible(false)
        isPollRunning = false
        // Consumes the pending flag, so only the first clear after it was set preserves
        // createdPollData.
        if (isPollPending) {
            isPollPending = false
        }
    }

    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { d, p -> onNetworkRetryClick(d, p) }
            .setNegativeButton(R.string.cancel) { d, p -> onNetworkCancelClick(d, p) }
            .setCancelable(false)
            .create()
    }

    private fun observeMuteNotification() {
        Logger.d(TAG, "observeMuteNotification: ")
        mLiveSessionViewModel.getStudentMuteChanges().observe(this, { needToMute ->
            updateMicState(needToMute)
        })
    }

    private fun finishWithRequiredPermission() {
        val message = getString(R.string.required_permission)
        showGenericToast(message, Toast.LENGTH_LONG)
        finish()
    }

    fun showCustomToastMessage(message: String, iconRes: Int?) {
        // The banner appears about 800 ms after the call and hides 3000 ms later, so it shows from
        // about 0.8 s to 3.8 s.
        CoroutineScope(Dispatchers.Main).launch {
            delay(800)
            binding?.tvPaymentMessage?.text = message
            binding?.llTutorRequest?.makeVisible()
            if (iconRes != null){
                binding?.imgMessage?.setImageDrawable(ResourcesCompat.getDrawable(resources, iconRes, theme))
            }else{
                binding?.imgMessage?.makeGone()
            }
            // The white tint is applied even when the icon was hidden.
            binding?.imgMessage?.setColorFilter(
                ContextCompat.getColor(this@LiveSessionActivity, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
            delay(3000)
            binding?.llTutorRequest?.makeGone()
        }
    }

    private fun finishWithSettingsPermission() {
        val message = getString(R.string.enable_permissions_from_settings)
        showGenericToast(message, Toast.LENGTH_SHORT)
        finish()
    }

    override fun onBackPressed() {
        Logger.d(TAG, "onBackPressed: ")
        // An open side sheet takes the back press first. An expanded sheet only collapses, and a
        // collapsed one closes and restores the main view.
        if (binding?.sideSheetContainer?.visibility == View.VISIBLE) {
            if (isSideSheetExpanded()) {
                mLiveSessionViewModel.setSideSheetExpanded(false)
            } else {
                closeSideSheet()
                restoreMainView()
            }
        } else if (!isTutor && isBackAllowed) {
            super.onBackPressed()
        } else {
            showExitConfirmation()
        }
    }

    /**
     * A null view matches no branch, so only the entry log runs.
     */
    override fun onClick(view: View?) {
        Logger.d("@@LiveSessionActivity", "onClick: ")
        when (view?.id) {
            R.id.tvLiveSessionChat, R.id.tvNewMessageCount, R.id.tvChat -> {
                Logger.d("@@LiveSessionActivity", "onClick: CHAT")


                val hashMap: HashMap<String, Any> = HashMap()
                hashMap["status"] = true
                AnalyticsTracker.logEvent("live_class_chat", hashMap, this)

                showSideMenuFragment(getChatFragment())

                SessionHolder.onChatOpened()
            }

            R.id.tvTotalParticipantCount, R.id.tvParticipants,
            R.id.tvPeople, R.id.ivPeople -> {
                // The participants panel opens only for tutors in non-HMS sessions; any other
                // click here does nothing.
                if (isTutor) {
                    if (!mLiveSessionViewModel.isHmsSession()) {
                        Logger.d("@@LiveSessionActivity", "onClick: ROOM")
                        showSideMenuFragment(getParticipantsFragment())
                        // The bottom navigation is hidden while the participants panel is shown.
                        binding?.bnvLiveSession?.let { ViewUtils.hide(it) }
                    }
                }
            }

            R.id.tvSettings -> {
                Logger.d("@@LiveSessionActivity", "onClick: SETTINGS")

                val hashMap: HashMap<String, Any> = HashMap()
                AnalyticsTracker.logEvent("live_class_settings_click", hashMap, this)

                // Arguments are positional and must follow newInstance's parameter order; the chat
                // flag is negated, so that slot is true when chat is disabled.
                showSideMenuFragment(
                    LiveSessionSettingsFragment.newInstance(
                        mLiveSessionViewModel.getMediaPermissions().isAudioAllowed(),
                        mLiveSessionViewModel.getMediaPermissions().isVideoAllowed(),
                        mLiveSessionViewModel.isLiveSessionActive(),
                        false,
                        mLiveSessionViewModel.isChatEnabled().not(),
                        getDataManager().isFeatureEnabled(),
                        cameraIndex,
                        mLiveSessionViewModel.isHmsSession()
                    )
                )
            }

            R.id.ivBackButton, R.id.ivBack -> {
                Logger.d("@@LiveSessionActivity", "onClick: BACK")
                onBackPressed()
            }

            R.id.tvLeave -> {
                Logger.d("@@LiveSessionActivity", "onClick: LEAVE")
                handleLeaveAction()
            }

            R.id.tvCamera, R.id.ivCamera -> {
                Logger.d("@@LiveSessionActivity", "onClick: CAMERA")
                toggleVideo()
            }

            R.id.ivResumeStream -> {
                Logger.d("@@LiveSessionActivity", "onClick: RESUME STREAM")
                resumePlayer()
                binding?.layoutControls?.ivResumeStream?.let { ViewUtils.hide(it) }
            }


            co.valmera.app.R.id.localGLSurfaceView -> {
                Logger.d("@@LiveSessionActivity", "onClick: VIDEO (surface view)")
            }

            R.id.ivSpeaker -> {
                Logger.d("@@LiveSessionActivity", "onClick: VOLUME")
                toggleSpeaker()
            }

            R.id.tvWifiQuality -> {
                Logger.d("@@LiveSessionActivity", "onClick: WIFI_QUALITY")
            }

            co.valmera.app.R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                Logger.d("@@LiveSessionActivity", "onClick: FIT-FULL SCREEN")
                // In portrait this closes the side panel and removes whatever sits in
                // fragmentContainer; in landscape the UI is refreshed instead. Video scaling is
                // updated in both cases.
                if (isPortraitMode()) {
                    mLiveSessionViewModel.setSidePanelOpen(false)
                    val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    fragment?.let {
                        supportFragmentManager.beginTransaction().remove(it).commit()
                        binding?.fragmentContainer?.let { ViewUtils.hide(it) }
                    }
                } else {
                    refreshSessionUi()
                }
                updateVideoScaling()
            }

            R.id.qualityButton -> {
                Logger.d("@@LiveSessionActivity", "onClick: QUALITY OPTIONS")
                // The popup content is measured first so measuredHeight is known before it is
                // shown. The y-offset lifts the popup above the anchor: a 48 px icon and 200 px
                // content give -248.
                bitratePopupMenu.popupWindow.contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                Logger.d("@@LiveSessionActivity", "onClick: ${bitratePopupMenu.popupWindow.contentView.measuredHeight}")
                bitratePopupMenu.popupWindow.showAsDropDown(
                    view!!,
                    0,
                    -view.height - bitratePopupMenu.popupWindow.contentView.measuredHeight,
                    Gravity.TOP
                )

            }

            R.id.ivVideoStatus -> {
                Logger.d("@@LiveSessionActivity", "onClick: VIDEO STATUS")
                view!!.isClickable = false
                if (mLiveSessionViewModel.isHmsSession()) {
                    // videoDisabled takes the value of this if-expression: true after muting,
                    // false after unmuting.
                    videoDisabled = if (videoDisabled.not()) {
                        SessionHolder.getHmsSdk()?.localPeer?.videoTrack?.setMute(true)
                        binding?.bottomBarLayout?.ivNewVideoStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video_of, theme))
                        true
                    } else {
                        SessionHolder.getHmsSdk()?.localPeer?.videoTrack?.setMute(false)
                        binding?.bottomBarLayout?.ivNewVideoStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme))
                        // The audio view is hidden only when video comes back on.
                        binding?.audioView?.root?.let { ViewUtils.hide(it) }
                        false
                    }
                    // This runs after the assignment, so the status text and avatar reflect the
                    // new video state.
                    setStatusText(getMutedStatusMessage(videoDisabled.not(), true))
                    updateAvatarVisibility(videoDisabled)
                    SessionHolder.setVideoEnabled(!videoDisabled)
                } else {
                    updateCameraOptionForTutor(cameraType == 1)
                }
                view.isClickable = true
            }

            R.id.ivMuteStatus -> {
                Logger.d("@@LiveSessionActivity", "onClick: MUTE STATUS")
                view!!.isClickable = false
                if (mLiveSessionViewModel.isHmsSession()) {

                    // The branch reads micMuted before it is flipped below, so it acts on the old
                    // state; SessionHolder then gets the new one.
                    if (micMuted.not()) {
                        SessionHolder.getHmsSdk()?.localPeer?.audioTrack?.setMute(true)
                        binding?.bottomBarLayout?.ivNewAudioStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))
                    } else {
                        binding?.bottomBarLayout?.ivNewAudioStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
                        SessionHolder.getHmsSdk()?.localPeer?.audioTrack?.setMute(false)
                    }
                    micMuted = micMuted.not()
                    setStatusText(getMutedStatusMessage(videoDisabled.not(), true))
                    SessionHolder.setAudioEnabled(!micMuted)
                } else {
                    // Non-HMS sessions use scheduleMicToggle instead of setting the track
                    // directly.
                    scheduleMicToggle()
                }
                view.isClickable = true
            }


            R.id.ivHandRaise, R.id.tvRaiseHand -> {
                Logger.d("@@LiveSessionActivity", "onClick: HR: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")

                toggleHandRaise(true)

            }
            R.id.ivEndCall -> {
                Logger.d("@@LiveSessionActivity", "onClick: END CALL")
                // The flag is set before endCall(), so it is already true while endCall runs.
                isCallEnding = true
                endCall()
            }
            R.id.ivNewEndCall -> {
                Logger.d("@@LiveSessionActivity", "onClick: END CALL")

                // The value is nullable; only an explicit true closes the side panel.
                if (mLiveSessionViewModel.getCallEndingData().value == true) {
                    mLiveSessionViewModel.setSidePanelOpen(false)
                }

                isCallEnding = true
                endCall()
            }

            R.id.ivRotateCamera -> {
                Logger.d("@@LiveSessionActivity", "onClick: ROTATE CAM")
                view!!.isClickable = false
                switchCamera(true)
                view.isClickable = true
            }
            R.id.tvPolls -> {
                Logger.d("@@LiveSessionActivity", "onClick: POLL")
                // The cast throws if the cached view is missing or is not a TextView.
                ViewUtils.hide(findCachedViewById(R.id.tvPollCount) as TextView)
                showSideMenuFragment(getPollsFragment())
            }
            R.id.tvLiveSessionChatPolls -> {
                Logger.d("@@LiveSessionActivity", "onClick: POLL-PORTRAIT")
                // The portrait tabs swap backgrounds. The selected tab gets the bottom-bar
                // drawable and the other is cleared with resource 0.
                binding?.linNormalMode?.tvLiveSessionChat?.setBackgroundResource(0)
                binding?.linNormalMode?.tvLiveSessionChatPolls?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                hideKeyboard()
                ViewUtils.hide(findCachedViewById(R.id.tvPollCount) as TextView)
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, getPollsFragment())
                    .commit()
            }
            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setSidePanelOpen(false)
                mLiveSessionViewModel.closeFragment("ChatFragment")
            }
            R.id.tvLiveSessionChatHeader -> {
                Logger.d("@@LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding?.linNormalMode?.tvLiveSessionChat?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.linNormalMode?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, getChatFragment())
                    .commit()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        Logger.d("@@LiveSessionActivity", "onCreate: ")

        com.vanniktech.emoji.EmojiManager.destroy()
        com.vanniktech.emoji.EmojiManager.install(com.vanniktech.emoji.google.GoogleEmojiProvider())

        // No title bar; block screenshots (FLAG_SECURE) and keep the screen on
        requestWindowFeature(1)
        window.setFlags(8192, 8192)
        window.addFlags(128)
        // Window setup stays ahead of super.onCreate and setContentView because
        // requestWindowFeature must run before any content is added.
        super.onCreate(bundle)

        // Kept ahead of the view-model lookup, which uses viewModelFactory.
        this.injectDependencies()

        helper = me.toptas.fancyshowcase.FancyShowCaseQueue()


        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session) as LiveSessionBinding?

        mLiveSessionViewModel = ViewModelProvider(this, viewModelFactory)[LiveSessionViewModel::class.java]
        binding?.viewModel = mLiveSessionViewModel
        // A lifecycle owner is needed for LiveData expressions in the layout to update.
        binding?.lifecycleOwner = this


        // isTutor defaults to false and must be settled here, before the media projection check
        // below reads it.
        readIntentData()

        initViews()
        initObservers()


        setClickListeners()
        setViewModelData()


        if (isTutor) {
            // Only tutors get a MediaProjectionManager; for everyone else it stays null.
            mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        }

        // Modules are initialised before the session starts, and session data is loaded only after
        // initSession.
        mLiveSessionViewModel.initModules()
        initSession()
        mLiveSessionViewModel.loadSessionData()
        initUiState()
        finishSetup()
    }

    override fun onDestroy() {
        // Cleanup runs only for a session that neither connected nor ended and whose room is no
        // longer active.
        if (!isConnected && !isEnded) {
            if (!mLiveSessionViewModel.isRoomActive) {
                performCleanUp2(0)
            }
        }
        if (!isRoomLeft) {
            SessionHolder.getHmsSdk()?.leave()
            setRoomLeft(true)
        }
        releaseResources()
        // Marked before super.onDestroy() so the view model knows the screen is closing.
        mLiveSessionViewModel.isClosing = true
        super.onDestroy()
    }

    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        Logger.e(TAG, "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}")
        // UI work below must run on the main thread; lifecycleScope also drops the work once the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            // The code is turned to text so it can match the HmsErrorCodes constants.
            when (error.code.toString()) {
                HmsErrorCodes.PERMISSION_DENIED -> {
                    "Permission denied".showSnackError()
                }
                HmsErrorCodes.ROOM_ENDED -> {
                    "Room has already ended".showSnackError()
                }
                HmsErrorCodes.CHAT_DISABLED -> {
                    "Chat has been disabled for this room".showSnackError()
                }
                HmsErrorCodes.ROOM_FULL -> {
                    "Room size has reached the max room size".showSnackError()
                }
                // An invalid token and an expired token lead to the same screen; the offline
                // banner is hidden first so it does not cover it.
                HmsErrorCodes.INVALID_TOKEN -> {
                    val message = getString(R.string.invalid_token)
                    binding?.llOffline?.gone()
                    permissionDeniedScreen(message)
                }
                HmsErrorCodes.AUTH_TOKEN_EXPIRED -> {
                    val message = getString(R.string.invalid_token)
                    binding?.llOffline?.gone()
                    permissionDeniedScreen(message)
                }
                HmsErrorCodes.ALREADY_JOINED_PEER -> {
                    val message = getString(R.string.already_a_participant)
                    binding?.llOffline?.gone()
                    permissionDeniedScreen(message)
                }
                HmsErrorCodes.SUBSCRIPTION_ERROR -> {
                    try {
                        // Owner "beam" means the screen-share message; any other owner, or a
                        // failure while reading it, falls back to the HLS message.
                        if (error.protocolError?.owner.equals("beam")) {
                            "Please unlock Pro Plan for using Screen Share feature".showSnackError()
                        } else {
                            "Failed to start HLS \n Please contact us for upgrading your subscription".showSnackError()
                        }
                    } catch (ex: Exception) {
                        "Failed to start HLS \n Please contact us for upgrading your subscription".showSnackError()
                    }
                }
                HmsErrorCodes.SUBSCRIPTION_FAILURE -> {
                    "Please unlock Pro Plan for using this feature".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_FAILURE_PRO -> {
                    // Suppressed once a student is present, so a running class is not interrupted
                    // by this message.
                    if (!isStudentPresent) {
                        "Please unlock Pro or Growth Plan to start live class".showSnackError()
                    }

                }
                HmsErrorCodes.SUBSCRIPTION_AUDIO_ROOM_TYPE_FAILURE -> {
                    "Please unlock Pro plan to start Audio Only class".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_WEBRTC_LIMIT_EXHAUSTED -> {
                    "Your are out of WebRTC minutes".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_HLS_LIMIT_EXHAUSTED -> {
                    "Your are out of HLS minutes".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_MAKER_REQUIRED -> {
                    // Shown only to a tutor with no student present yet.
                    if (isTutor && !isStudentPresent) {
                        "Classes requiring stage or hand-raise require GO Live Plan or higher. Please check your subscription".showSnackError()
                    }

                }
                HmsErrorCodes.END_MEETING_FAILED -> {
                    when(error.protocolError?.owner){
                        "beam" -> {
                            try {
                                "Please unlock Pro Plan to end the meeting".showSnackError()
                            } catch (ex : Exception) {
                                "Failed to end meeting. Please try after sometime".showSnackError()
                            }
                        }
                        "hls" -> {
                            // HLS-owned failures are reported as a failed HLS stop; unknown owners
                            // below get the same treatment.
                            try {
                                handleHmsException(error, HmsErrorType.HMS_ERR_STOP_HSL_STREAM)
                            } catch (ex : Exception) {
                                "Failed to end meeting. Please try after sometime".showSnackError()
                            }
                        }
                        "room_service" -> {
                            try {
                                // Acted on only once: when isEnded is already set, a second
                                // END_ROOM error is ignored.
                                if (error.protocolError?.action.equals("END_ROOM") && !this@LiveSessionActivity.isEnded) {
                                    "openLeaveSSFragment with error ${error.protocolError?.action}".showSnackError()
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("Leave room called with owner room service, action: ${error.protocolError?.action}", "")
                                        // When this user pressed end meeting, the flag is cleared
                                        // and the error is reported as a leave-room failure;
                                        // otherwise the leave screen opens.
                                        if (mLiveSessionViewModel.isEndMeetingClicked) {
                                            mLiveSessionViewModel.setEndMeetingClicked(false)
                                            handleHmsException(error, HmsErrorType.HMS_ERR_LEAVE_ROOM)
                                        } else {
                                            openLeaveSSFragment()
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                            }

                        }
                        else -> {
                            try {
                                handleHmsException(error, HmsErrorType.HMS_ERR_STOP_HSL_STREAM)
                            } catch (ex : Exception) {
                                "Failed to end meeting. Please try after sometime".showSnackError()
                            }
                        }
                    }
                }
                HmsErrorCodes.UNKNOWN -> {
                    // Matched case-insensitively at the end of the message; cleanup runs only
                    // while neither connected nor ended, so a finished or live session is left
                    // alone.
                    if (error.message.endsWith("destroyed by 503 interest", true)) {
                        if (!isConnected && !isEnded) {
                            performCleanUp2(0)
                        }
                    } else {
                        try {
                            when (error.protocolError?.action) {
                                "END_ROOM" -> {
                                    openLeaveSSFragment(error)
                                }
                                "MODIFY_MEDIA" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_UNKNOWN_MODIFY_MEDIA)
                                }
                                "HLS_URL" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_UNKNOWN_HLS_URL)
                                }
                                "LEAVE_ROOM" -> {
                                    performCleanUp2(0)
                                }
                                else -> {
                                    // With no SDK or room, roomId.toString() yields the text
                                    // "null", so the permission-denied screen then appears unless
                                    // the message happens to contain that word.
                                    if (!error.message.contains(SessionHolder.getHmsSdk()?.getRoom()?.roomId.toString())) {
                                        binding?.llOffline?.gone()
                                        permissionDeniedScreen(getString(R.string.permission_denied_live_session))
                                    }
                                }
                            }
                        }
                        catch (e: Exception) {}
                    }
                }
                else -> {
                    try {
                        // A code of "0" skips the action dispatch; then only an INVALID_ACTION
                        // description can show the permission-denied screen. Actions not listed
                        // below are dropped without any message.
                        if (error.code.toString() != "0") {
                            when (error.protocolError?.action) {
                                "LEAVE" -> {
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("action: ${error.protocolError?.action}", "lockSession")
                                        // The leave screen opens only while the SDK holder still
                                        // has an instance.
                                        SessionHolder.getHmsSdk()?.let {
                                            openLeaveSSFragment()
                                        }
                                    }
                                }
                                "END_ROOM" -> {
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("action: ${error.protocolError?.action}", "lockSession")
                                        openLeaveSSFragment(error)
                                    }
                                }
                                "MODIFY_MEDIA" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_MODIFY_MEDIA)
                                }
                                "HLS_URL" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_HLS_URL)
                                }
                                "HLS_RECORDING" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_HLS_RECORDING)
                                }
                                "RTMP_RECORDING" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_RTMP_RECORDING)
                                }
                                "ROOM_PERMISSIONS" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_MODIFY_ROLE)
                                }
                                "LEAVE_ROOM" -> {
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("action: ${error.protocolError?.action}", "lockSession")
                                        performCleanUp2(0)
                                    }
                                }
                            }
                        } else if (error.description == "INVALID_ACTION") {
                            if (!error.message.contains(SessionHolder.getHmsSdk()?.getRoom()?.roomId.toString())) {
                                binding?.llOffline?.gone()
                                val ms = getString(R.string.permission_denied_live_session)
                                permissionDeniedScreen(ms)

                            }
                        }
                    } catch (ex: Exception) {

                    }
                }
            }
        }
    }

    override fun onJoin(room: HMSRoom) {
        Logger.d(TAG, "onJoin: ")
        isJoinPending = false
        if (isTutor) {
            // Both recording flags fall back to false when the join response or any field on the
            // path is null; video feeds the first argument and hls the second.
            val liveRecord: Boolean = ((mLiveSessionViewModel.joinResponse.value as JoinHMSSessionResponseModel?)?.data?.hasRecording?.video)?:false
            val sessionRecord: Boolean = ((mLiveSessionViewModel.joinResponse.value as JoinHMSSessionResponseModel?)?.data?.hasRecording?.hls)?:false
            val recordingConfig = HMSHlsRecordingConfig(liveRecord, sessionRecord)
            val meetingUrlVariants: List<HMSHLSMeetingURLVariant> = listOf(HMSHLSMeetingURLVariant(mLiveSessionViewModel.getHlsUrl()))
            mLiveSessionViewModel.setHlsConfig(HMSHLSConfig(meetingUrlVariants, recordingConfig))
            // Streaming starts asynchronously; success and failure arrive only through the
            // listener.
            SessionHolder.getHmsSdk()?.startHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onSuccess() {
                    Logger.d(TAG, "onJoin: startHLSStreaming onSuccess: ")
                    getString(R.string.your_live_session_is_starting_soon).showSnackbarMessage()
                    Logger.d(TAG, "onSuccess: roomId: ${SessionHolder.getHmsSdk()?.getRoom()?.roomId}")
                }

                override fun onError(error: HMSException) {
                    Logger.e(TAG, "onJoin: startHLSStreaming; error: ${error.message} ")
                    handleHmsException(error, HmsErrorType.HMS_ERR_START_HLS_STREAM)
                }
            })
            // A reconnect after connection loss, or a join after a hand raise, republishes the
            // stream; any other join only reports publish started for this room.
            if ((isTutor && connectionLost) || (!isTutor && isStudentPresent) || handRaiseClicked) {
                startLiveStream()
            }
            else {
                onPublishStarted(room.roomId)
            }
            // Cleared after the decision above, so the next join counts as a fresh one.
            connectionLost = false
            handRaiseClicked = false
            resetHandRaiseOnReconnection()
            // A pending role name reapplies the role with the current audio-only and mic state.
            if (!newRoleName.isNullOrEmptyText()) {
                mLiveSessionViewModel.changeRole(isAudioOnly, isMicOn)
            }
        }
        else {
            // Presence and hand-raise flags are cleared before the peer metadata is read again.
            isStudentPresent = false
            handRaiseClicked = false
            // Metadata is checked only on the first peer whose role is not "student" (ignoring
            // case); with no such peer nothing is checked.
            SessionHolder.getHmsSdk()?.peers
                    ?.filter { !it.hmsRole.name.equals("student", true) }
                    ?.getOrNull(0)
                    ?.metadata
                    ?.let { checkTutorMetaData(it) }
            // Same check, this time skipping "studentwebrtc" peers, so the first non-matching peer
            // may differ from the one above.
            SessionHolder.getHmsSdk()?.peers
                    ?.filter { !it.hmsRole.name.equals("studentwebrtc", true) }
                    ?.getOrNull(0)
                    ?.metadata
                    ?.let { checkTutorMetaData(it) }

            // A WebRTC student who joins again is moved back to HLS and loses any hand raise.
            if (mLiveSessionViewModel.isWebRtcStudent) {
                Logger.d(TAG, "onJoin: student disconnect case on webrtc; pid: ${SessionHolder.getHmsSdk()?.getLocalPeer()?.peerID}")
                switchStudentToHls()
                postDelayed({
                    mLiveSessionViewModel.setHandRaiseStatus(HandraiseStatus.HR_NONE)
                    mLiveSessionViewModel.setHandRaiseEnabled(false)
                }, 0)
            }
        }
        // Poll results are restored on every join, for tutor and student alike.
        setPollResultOnReJoin()

    }

    override fun onMessageReceived(message: HMSMessage) {
        Logger.d(TAG, "onMessageReceived: type: ${message.type}; message:${message.message}")
        when (message.type) {
            "chat".uppercase() -> {
                // Only messages from another peer get past this check (the room does not echo the
                // local peer's own messages; the chat panel lists those as it sends them).
                message.takeIf { !message.sender?.isLocal.isTrue() }?.apply {
                    val time = DateUtils.formatTime(Date().time, DateUtils.DATE_FORMAT)?:""
                    // Malformed JSON makes Gson throw here, and nothing in this method catches it.
                    val chat = Gson().fromJson(this.message, SendNewMessage::class.java)
                    if (!mLiveSessionViewModel.isMessageBlocked) {
                        // Only the tutor's messages are shown while chat is restricted to the tutor
                        if (mLiveSessionViewModel.isChatTutorOnly && message.sender?.hmsRole?.name != "tutor") {
                            // Because apply is inline, this return leaves onMessageReceived
                            // itself, so a blocked message is never added to the session.
                            return
                        }
                    }
                    SessionHolder.addMessage(
                        Messages(
                            chat.user.name, chat.message, time,
                            ChatMessageType.INCOMING_MESSAGE.ordinal,
                            chat.user.id.toString(), false, chat.user.imageUrl,
                            message.sender?.hmsRole?.name == "tutor"
                        )
                    )
                }
            }
            "poll_created".uppercase(Locale.getDefault()) -> {
                SessionHolder.eventBus().post(
                    PollCreatedEvent(Gson().fromJson(message.message, CreatedPollData::class.java).also { setPollData(it, false) })
                )
            }
            "POLL_RESULT" -> {
            }
            "TUTOR_MIC_MUTED" -> {
                // Tutor-state events go only to students and only when the sender's role is tutor,
                // so another student's message cannot trigger them.
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.eventBus().post(TutorMicMutedEvent())
                }
            }
            "TUTOR_MIC_UNMUTED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.eventBus().post(TutorMicUnmutedEvent())
                }
            }
            "TUTOR_VIDEO_ENABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.eventBus().post(TutorVideoEnabledEvent())
                }
            }
            "TUTOR_VIDEO_DISABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.eventBus().post(TutorVideoDisabledEvent())
                }
            }
            "CHAT_ENABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.eventBus().post(ChatEnabledEvent())
                }
            }
            "CHAT_DISABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.eventBus().post(ChatDisabledEvent())
                }
            }
            "END_LIVE_SESSION" -> {
                if(!isTutor && isFromTutor(message)) {
                    SessionHolder.eventBus().post(EndLiveSessionEvent())
                }
            }
            "HR_REQ_REJ" -> {
                Logger.d(TAG, "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}")
                // Parsed before the sender check, so a malformed body throws even when the message
                // would be ignored.
                val handRaise = Gson().fromJson(message.message, HandRaiseMessage::class.java)
                if (!isTutor && isFromTutor(message)) {
                    Logger.d(TAG, "Constants.HR_REQ_REJ: ${handRaise.userId},   ${dataManager.userId}")
                    // Both the !! and toInt() throw when the user id is missing or not numeric;
                    // only the request for the current user's id is acted on.
                    if (handRaise.userId!!.toInt() == dataManager.userIdValue) {
                        postDelayed({
                            getString(R.string.handraise_denied).showGenericToast(R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.setHandRaiseStatus(HandraiseStatus.HR_NONE)
                            mLiveSessionViewModel.setHandRaiseEnabled(false)
                        }, 0)
                        // The state is set at once, while the toast and status change go through
                        // postDelayed.
                        mLiveSessionViewModel.setHandRaiseState(HandraiseStatus.HR_NONE)
                    }
                }
            }
            "STUDENT_MIC_UNMUTED" -> {
                // Student mic changes are announced only on the tutor's screen.
                if(isTutor) {
                    getString(R.string.student_unmuted_the_mic).showCustomToastMessage(R.drawable.ic_new_microphone_toast_on)
                }
            }
            "STUDENT_MIC_MUTED" -> {
                if(isTutor) {
                    getString(R.string.student_muted_the_mic).showCustomToastMessage(R.drawable.ic_new_microphone_toast_off)
                }
            }
            "SESSION_METADATA_UPDATED" -> {
                runAfterDelay(0)
            }
        }

    }

    /**
     * Exact, case-sensitive match on "tutor", unlike the peer filters in onJoin that ignore case.
     */
    private fun isFromTutor(message: HMSMessage): Boolean {
        return message.sender?.hmsRole?.name == "tutor"
    }

    //Overrides


    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        // Handles peer events for both tutor and student. Most branches split on isTutor and on
        // whether the peer's role is a student role.
        Logger.d("@@LiveSessionActivity", "onPeerUpdate: type : ${type.name}; name: ${peer.name}; role: ${peer.hmsRole.name}")

        when (type) {

            HMSPeerUpdate.PEER_JOINED -> {
                val isValidCid = ViewUtils.isValidCustomerId(peer.customerUserID)
                // Peers without a valid customer id are ignored entirely on join. They are not
                // added, and no tutor checks run.
                if (!isValidCid) return

                // 1 for student roles, 0 for any other role
                val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0

                // This applies only when the local user is a student and the joining peer is not
                // in a student role.
                if (!isTutor && userTypeEvent == 0) {
                    val cid = SessionHolder.isTutorJoined(peer.customerUserID)
                    if (cid) {
                        postDisposeOnUi()
                        SessionHolder.setTutorJoined(true)
                    } else {
                        SessionHolder.setTutorJoined(false)

                        lifecycleScope.launch(Dispatchers.Main){
                            val tutorAvailable = isTutorConnected(this@LiveSessionActivity)
                            if (tutorAvailable) {
                                showConnectedMessage(this@LiveSessionActivity, getString(R.string.connected));
                                triggerStartSession(this@LiveSessionActivity);
                                triggerConnectionUpdate(this@LiveSessionActivity)
                            }
                        }
                    }
                }
                // A tutor tracks only student peers, while a student tracks every peer, the tutor
                // included.
                if ((isTutor && userTypeEvent == 1) || (!isTutor)) {
                    addParticipant(userTypeEvent, peer)
                }
                // Tutor metadata is applied after the participant has been added.
                if (!isTutor && userTypeEvent == 0 && ViewUtils.isTutorMetadata(peer.metadata)) {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: ${peer.metadata}")
                    checkTutorMetaData(peer.metadata)
                    updateStudentRaiseHandStatus(peer.metadata)
                }
            }

            HMSPeerUpdate.PEER_LEFT -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: ${peer.name}; cid: ${peer.customerUserID}; pid: ${peer.peerID}")
                val isValidCid = ViewUtils.isValidCustomerId(peer.customerUserID)
                if (!isValidCid) return

                // This role list must match the one on PEER_JOINED, or joins and leaves classify
                // the same peer differently.
                val userTypeEvent = if (peer.hmsRole.name == "student" || peer.hmsRole.name == "studenthandraise" || peer.hmsRole.name == "studentwebrtc") 1 else 0
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")
                if ((isTutor && userTypeEvent == 1) || !isTutor) {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; ${peer.customerUserID}; ${peer.peerID};")
                    // The lookup is by peer id, and only the first match is taken.
                    val peerToBeRemoved = SessionHolder.getParticipants().filter {
                        it.hmsPeer?.peerID == peer.peerID
                    }.firstOrNull()

                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${peerToBeRemoved?.name}")
                    // A tutor records the leave only for a participant it already holds. A student
                    // records it even when no participant matched.
                    if ((isTutor && peerToBeRemoved != null) || !isTutor) {
                        // If the departing peer held an accepted hand raise, the accepted flag is
                        // cleared so the stage can take another.
                        if (peerToBeRemoved?.studentMetaData?.handraiseStatus != null &&
                            peerToBeRemoved.studentMetaData?.handraiseStatus == HandraiseStatus.HR_ACC.name) {
                            getParticipantsFragment().setHandraiseAccepted(false)
                        }
                        SessionHolder.addEvent(Events(peer.customerUserID.toString(), (peer.peerID), "", 0, false, userTypeEvent, peer.name, ""))
                    }
                }
                // Any non-student role leaving shows the tutor-ended message, not only the exact
                // "tutor" role checked below.
                if (!isTutor && userTypeEvent == 0) { //tutor
                    lifecycleScope.launch(Dispatchers.Main) {
                        showStatusMessage(this@LiveSessionActivity, getString(R.string.network_issue_tutor_end_error))
                    }
                }
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                if (!isTutor) {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                    if (peer.hmsRole.name == "tutor") {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                        // The hand raise is reset only when the local peer is on the
                        // "studenthandraise" role at the moment the tutor leaves.
                        if (SessionHolder.getHmsSdk()?.localPeer?.hmsRole?.name == "studenthandraise") {
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                            mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_REQ_ACC_WITHDRAW)
                            mLiveSessionViewModel.setHandraiseRequested(false)
                            mLiveSessionViewModel.setPreviousHandraiseStatus(HandraiseStatus.HR_NONE)
                        }
                    }
                }
                else {
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                    // On the tutor side, a hand-raised student leaving is only logged here.
                    if (peer.hmsRole.name == "studenthandraise") {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")
                    }
                }
            }

            HMSPeerUpdate.METADATA_CHANGED -> {
                val metaData = peer.metadata
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED; metaData: $metaData")

                // A tutor reads student metadata. A student reads only the "tutor" peer's
                // metadata, with a different model.
                if (isTutor) {
                    val gson = GsonBuilder().create()
                    val metaDataObj = gson.fromJson(metaData, HmsStudentMetaData::class.java)
                    // Gson returns null for null or empty input, so metadata that is absent skips
                    // all participant updates.
                    if (metaDataObj != null) {
                        val sessionRepository = SessionHolder
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${sessionRepository.getParticipants().size}")
                        if (sessionRepository.getParticipants().size > 0) {
                            for (participant in sessionRepository.getParticipants()) {
                                // Peers are matched by customer id here, but by peer id on
                                // PEER_LEFT. The loop does not stop at the first match, so every
                                // participant with this id gets the metadata.
                                if (peer.customerUserID == participant.hmsUniqueID) {
                                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${metaDataObj.handraiseStatus}")
                                    // The metadata is stored before the status branches, so the
                                    // role change listener and updateParticipant see the new
                                    // status.
                                    participant.studentMetaData = metaDataObj
                                    if (metaDataObj.handraiseStatus == HandraiseStatus.HR_REQ_ACC_WITHDRAW.name) {
                                        val newRole = mLiveSessionViewModel.getHandraiseRole()
                                        // getHandraiseRole() must be non-null here, or the !!
                                        // throws inside the SDK callback.
                                        SessionHolder.getHmsSdk()?.changeRole(peer, newRole!!, true, RoleChangeListener(participant, this@LiveSessionActivity))
                                    }
                                    else if (metaDataObj.handraiseStatus == HandraiseStatus.HR_REQ.name) {
                                        if (isTutor) {
                                            val message = String.format(getString(R.string.has_sent_hand_raise), peer.name)
                                            showCustomToastMessage(message, R.drawable.ic_new_hand_raise_message)

                                            // The yellow hand icon is shown only while the
                                            // participants list is not added. Otherwise the list
                                            // itself shows the request.
                                            if (!getParticipantsFragment().isAdded()) {
                                                postDelayed({
                                                    getBinding(this@LiveSessionActivity)?.handRaiseIcon?.let { icon ->
                                                        Glide.with(this@LiveSessionActivity).load(R.drawable.ic_new_hand_raise_yellow).into(icon)
                                                    }
                                                    getBinding(this@LiveSessionActivity)?.handRaiseIcon?.let { icon -> ViewUtils.show(icon) }
                                                },0)
                                            }
                                            // The sound plays only for a new hand raise that is
                                            // allowed to show a badge.
                                            if (mLiveSessionViewModel.hasNewHandraise()) {
                                                if (mLiveSessionViewModel.canShowHandraiseBadge()) {
                                                    val mPlayer = MediaPlayer.create(this@LiveSessionActivity, R.raw.hand_raise_notication_sound)
                                                    mPlayer.setOnCompletionListener { mp -> mp.release() }
                                                    mPlayer.start()
                                                }
                                            }
                                        }
                                    }
                                    else if (metaDataObj.handraiseStatus == HandraiseStatus.HR_REQ_WITHDRAW.name) {
                                        postDelayed({
                                            getBinding(this@LiveSessionActivity)?.handRaiseIcon?.let { iconHand -> ViewUtils.hide(iconHand) }
                                        },0)
                                    }
                                    // This runs for every matched participant, whatever the hand
                                    // raise status.
                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                }
                else {
                    if (peer.hmsRole.name == "tutor") {
                        val gson = GsonBuilder().create()
                        val metaDataObj = gson.fromJson(metaData, HMSMetaData::class.java)
                        // Only the two exact strings change state. Any other value leaves hand
                        // raise as it is, and poll results below are still loaded.
                        if (metaDataObj.isHandraiseEnable == "HANDRAISE_DISABLED") {
                            // The guard makes the toast and visibility change fire once per
                            // transition, not on every tutor metadata update.
                            if (mLiveSessionViewModel.isHandraiseEnabled()) {
                                mLiveSessionViewModel.setHandraiseEnabled(false)
                                mLiveSessionViewModel.setHandraiseButtonVisible(false)

                                showCustomToastMessage(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                            }
                        }
                        else if (metaDataObj.isHandraiseEnable == "HANDRAISE_ENABLED") {
                            // As with disabling, this runs only on the transition from disabled to
                            // enabled.
                            if (!mLiveSessionViewModel.isHandraiseEnabled()) {
                                mLiveSessionViewModel.setHandraiseEnabled(true)
                                mLiveSessionViewModel.setHandraiseButtonVisible(true)
                                // The poll button is restored only if this student has no raised
                                // hand, the badge may show, and the poll container is visible.
                                if (!mLiveSessionViewModel.hasRaisedHand(dataManager.userId.toString())) {
                                    if (mLiveSessionViewModel.canShowHandraiseBadge()) {
                                        if (mLiveSessionViewModel.isHandraiseEnabled()) {
                                            postDelayed({
                                                if (getBinding(this@LiveSessionActivity)?.pollContainer?.visibility == View.VISIBLE) {
                                                    getBinding(this@LiveSessionActivity)?.pollButton?.let { ViewUtils.show(it) }
                                                }
                                            },0)
                                        }
                                    }
                                }
                            }
                        }
                        // Poll results are applied on every tutor metadata change, whatever the
                        // hand raise value.
                        if(metaDataObj.pollResults != null){
                            metaDataObj.pollResults?.let { item -> loadPollResults(item) }
                        }
                    }
                }
            }

            HMSPeerUpdate.ROLE_CHANGED -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")

                // This is parsed before branching but used only on the student side, so a tutor
                // ignores ROLE_CHANGED. If the parse yields null, no status branch matches, but
                // the previous status and request flag are still cleared.
                val gson = GsonBuilder().create()
                val metaDataObj = gson.fromJson(peer.metadata, HmsStudentMetaData::class.java)
                if (!isTutor) {
                    when {
                        (peer.hmsRole.name == "student" || peer.hmsRole.name == "studentwebrtc") && peer.isLocal -> {
                            if (metaDataObj?.handraiseStatus == HandraiseStatus.HR_ACC.name ||
                                metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ.name ||
                                metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ_WITHDRAW.name) {
                                mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_NONE)
                            }
                            else if (metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ_ACC_WITHDRAW.name) {
                                mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_NONE)
                            }
                            else if (metaDataObj?.handraiseStatus == HandraiseStatus.HR_REQ_REJ.name) {
                                showCustomToastMessage(getString(R.string.tutor_reject_your_handraise), R.drawable.ic_new_hand_raise_message)
                                mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_NONE)
                            }
                            mLiveSessionViewModel.setPreviousHandraiseStatus(HandraiseStatus.HR_NONE)
                            mLiveSessionViewModel.setHandraiseRequested(false)
                            // A student still on stage switches to the zero-lag view. Otherwise
                            // the pending participant is dropped and playback falls back to HLS.
                            if(!mLiveSessionViewModel.isStudentOnStage()) {
                                mLiveSessionViewModel.setPendingParticipant(null)
                                switchStudentToHls()
                            }
                            else switchStudentViewToZeroLagLive()
                        }
                        // Promotion to "studenthandraise" is taken as the tutor accepting the hand
                        // raise.
                        peer.isLocal && peer.hmsRole.name == "studenthandraise" -> {
                            mLiveSessionViewModel.updateHandRaiseStatus(HandraiseStatus.HR_ACC)
                            showCustomToastMessage(getString(R.string.tutor_accepted_your_handraise), R.drawable.ic_new_hand_raise_message)
                            switchToHandRaiseView()
                        }
                        else -> {
                            // A student only logs role changes of remote peers.
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                        }
                    }
                }
            }

            else -> {}
        }
    }

    //region base overrides for connection listeners
    override fun onReconnecting(error: HMSException) {
        Logger.d(TAG, "onReconnecting: ")
        super.onReconnecting(error)
        Logger.e(TAG, "onReconnecting: error: ${error.description}")
        showHmsError(error, ErrorEventType.HMS_ERR_EVENT_RECONN)

    }

    override fun onReconnected() {
        super.onReconnected()
        Logger.d(TAG, "onReconnected: ")
        dismissHMSErrorDialog()
        // Only the no-internet snackbar is dismissed; other messages stay on screen.
        if (snackbar?.isShown == true && snackbarMessage == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }

        // Unmutes only the tracks the tutor had not turned off, so choices made before the drop
        // are kept.
        if (isTutor) {
            if (!videoDisabled) {
                RtcEngineConfig.getHmsSdk()?.localPeer?.videoTrack?.setMute(false)
            }
            if (!micMuted) {
                RtcEngineConfig.getHmsSdk()?.localPeer?.audioTrack?.setMute(false)
            }
        }
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        Logger.d(TAG, "onRoleChangeRequest: ")
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        Logger.d(
            TAG,
            "onRoomUpdate: roomName: ${hmsRoom.name} type: $type; isExistingSession: $sessionMode"
        )
        // Only acts while no HLS url is stored, so later streaming-state updates do not restart
        // playback.
        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED && (hlsUrl.isNullOrEmpty())) {
            val hlsStreamingState =
                RtcEngineConfig.getHmsSdk()?.room?.hlsStreamingState
            // Uses the first variant's url; while it is null, streaming has not started and the
            // update is ignored.
            val url = hlsStreamingState?.variants?.firstOrNull()?.hlsStreamUrl
            Logger.d(TAG, "onRoomUpdate: url: $url")
            if (url != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    onHlsUrlAvailable()
                }

                // Only students play the HLS stream; tutors publish through the SDK instead.
                if (!isTutor) {
                    if (!mLiveSessionViewModel.isStreamAlreadyStarted()) {
                        try {
                            var streamUrl = url
                            // Reads the selected index once so the RTMP request uses its value at
                            // the time of this update.
                            val ind = selectedIndex
                            lifecycleScope.launch(Dispatchers.Main) {
                                mLiveSessionViewModel.fetchM3U8StreamUrl()
                                    .observe(this@LiveSessionActivity) {
                                        // Fall back to the room's HLS url when the api gives none
                                        streamUrl = it?.data ?: url
                                        // The API can return an empty string rather than null,
                                        // which the fallback above does not catch, so the room url
                                        // is used here too.
                                        if (streamUrl.isNotEmpty()) {
                                            startHlsPlayback(streamUrl)
                                        }else{
                                            startHlsPlayback(url)
                                        }
                                    }
                            }
                            mLiveSessionViewModel.fetchRtmpUrl(ind.toString(), url)
                        } catch (ex: Exception) {
                            onStreamUrlError(url)
                            showError(ex, ErrorEventType.API_ERR, "streamUrl api error")
                        }
                    } else {
                        classStarted = true
                        tutorJoinedClass()
                    }
                    loadAntRoomDetails()
                }
            }
        }
    }

    //endregion

    //region update listener overrides
    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        Logger.d(
            "onRemovedFromRoom",
            "${notification.reason} ${notification.peerWhoRemoved} ${notification.roomWasEnded}"
        )
        // The tutor ended the room: the student's summary says so, and back leaves at once.
        isBackAllowed = notification.roomWasEnded
        lifecycleScope.launch(Dispatchers.Main) {
            // Marks the session as ending first, then posts the ended message a second later.
            setSessionEnding(true)
            val endedMessage = getString(R.string.label_ended_live_error, "101")
            delay(1000)
            mLiveSessionViewModel.postSessionEndedMessage(endedMessage)
        }
    }

    //endregion


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_CODE -> {
                // Set only when every requested permission was granted
                var allGranted = false
                for (i in permissions.indices) {
                    // A true result means the user denied the permission but can still be asked,
                    // so the rationale is shown. A denial that cannot be asked again shows the
                    // denied dialog instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        showPermissionRationale()
                        allGranted = false
                        break
                    } else if (!isPermissionGranted(permissions[i])) {
                        showPermissionDeniedDialog()
                        allGranted = false
                        break
                    }
                    allGranted = true
                }
                if (allGranted) {
                    onAllPermissionsGranted()
                    initRoomAfterPermissions()
                }
            }
        }
    }

    //region lifecycle overrides
    override fun onResume() {
        addOnLayoutChangeListener()

        //Start observers
        val internetObserver: Flow<Boolean> = ru.beryukhov.reactivenetwork.ReactiveNetwork().observeInternetConnectivity()
        internetJob?.cancel()
        internetJob = internetObserver.onEach { isConnected ->
            mLiveSessionViewModel.setObservingInternet(true)
            trackStep(2, "observeInternetConnectivity")
            // A null session state compares unequal to false, so no update is posted until the
            // state exists.
            if (mLiveSessionViewModel.getSessionState()?.internetUpdatePaused == false) {
                if (!mLiveSessionViewModel.isLeavingSession()) {
                    mLiveSessionViewModel.setConnectivityUpdated(true)
                    // postValue is used because this flow runs on Dispatchers.Default, not the
                    // main thread.
                    mLiveSessionViewModel.getSessionState()?.internetAvailable?.postValue(isConnected)
                    trackStep(3, "observeInternetConnectivity")
                }
            }
        }.launchIn(CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.Default))
        val networkObserver = ru.beryukhov.reactivenetwork.ReactiveNetwork().observeNetworkConnectivity(applicationContext)
        networkJob?.cancel()
        networkJob = networkObserver.onEach {
            trackStep(4, "observeNetworkConnectivity")
            if (mLiveSessionViewModel.getSessionState()?.networkUpdatePaused == false) {
                if (!mLiveSessionViewModel.isLeavingSession()) {
                    mLiveSessionViewModel.getSessionState()?.networkAvailable?.postValue(it.available)
                    trackStep(5, "observeNetworkConnectivity")
                }
            }
        }.launchIn(CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.Default))


        // The first resume only starts the observers and returns, leaving session restoration to
        // later resumes such as coming back from the background.
        if (isFirstResume) {
            isFirstResume = false
            super.onResume()
            return
        }
        //handle resume from other sources
        if (mLiveSessionViewModel.isSessionJoined()) {
            if (isTutor) {
                binding?.layoutContent?.root?.visibility = View.VISIBLE
                binding?.layoutContent?.root?.invalidate()
                if (isActivityVisible && classStarted) {
                    resumeLiveClass()
                }
                if (!videoDisabled) {
                    RtcEngineConfig.setLocalVideoEnabled(true)
                }
                if (!micMuted) {
                    RtcEngineConfig.setLocalAudioEnabled(true)
                }
            } else {
                if (!mLiveSessionViewModel.isStreamPlaying()) {
                    // A zero delay defers the reload until after this resume has finished.
                    runDelayed({
                        reloadPlayer()
                    }, 0)
                    // Clears the player flags so the reloaded player starts from a not-ready
                    // state.
                    isHlsPending = false
                    isPlayerReady = false
                }
            }
        }
        updateSessionState()
        isResumeHandled = false
        super.onResume()
    }

    override fun onStart() {
        Logger.d(TAG, "onStart: ")
        super.onStart()
        // Returning from feedback skips session setup and the connecting message.
        if (isFromFeedback()) {
            onReturnFromFeedback()
            return
        }
        if (isTutor) {
            setupTutorSession()
        } else {
            setupStudentSession()
        }
        val connectingMessage = getString(R.string.Initiating_the_live_session)
        showProgressMessage(connectingMessage)
    }

    //endregion

    override fun onStop() {
        // Media is only touched while not connected. A tutor's audio and video are turned off
        // unless the view model asks to keep them; a student's playback is paused instead.
        if (isConnected.not()) {
            if (isTutor) {
                if (mLiveSessionViewModel.shouldKeepMediaOnStop().not()) {
                    SessionHolder.toggleAudio(false)
                    SessionHolder.toggleVideo(false)
                }
            }
            else {
                pausePlayback()
            }
        }
        super.onStop()
    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        Logger.d(TAG, "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}")

        if (isTutor) {
            val participant: RoomParticipants? =
                if (SessionHolder.getParticipants().size > 0) {
                    SessionHolder.getParticipants().firstOrNull { peer.customerUserID == it.hmsUniqueID }
                } else {
                    null
                }
            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    Logger.d(TAG, "onTrackUpdate: Track_Added for Tutor")
                    // Only the local peer's "regular" track is attached to the local renderer;
                    // other sources and remote peers' tracks are not rendered here.
                    if (peer is HMSLocalPeer && track.source == "regular") {
                        postDelayed({
                            localVideoTrack = peer.videoTrack
                            binding?.localVideoRenderer?.let { renderer -> localVideoTrack?.addSink(renderer) }
                        }, 0L)
                    }
                }
                // Only mute and unmute change tutor-side state; the updated participant is passed
                // back to the view model.
                HMSTrackUpdate.TRACK_MUTED -> {
                    participant?.isMuted = true
                    participant?.let { mLiveSessionViewModel.updateParticipant(it) }
                }
                HMSTrackUpdate.TRACK_UNMUTED -> {
                    participant?.isMuted = false
                    participant?.let { mLiveSessionViewModel.updateParticipant(it) }
                }
                else -> {
                }
            }
        }
        else {
            postDelayed({ onStudentTrackUpdate(type, peer, track) }, 0L)
        }
    }

    fun showGenericToast(message: String, duration: Int) {
        // The toast is always shown on the main dispatcher, so this may be called from any thread;
        // the scope is not tied to the activity lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, message, duration).show()
        }
    }

    fun observeNetworkChange() {
        Logger.d(TAG, "observeNetworkChange: ")
        mLiveSessionViewModel.getNetworkMonitor()?.networkStatus?.observe(this) {
            onNetworkStatusChanged(it)
        }
    }

    fun setPrimaryIconVisible(visible: Boolean) {
        if (visible) {
            binding?.ivPrimaryIcon?.makeVisible()
            onPrimaryIconShown()
        }
        else
            binding?.ivPrimaryIcon?.makeGone()
    }

    fun setParticipantsViews() {
        Logger.d(TAG, "setParticipantsViews: ")
        // The refresh is pushed to the UI thread because callers may run off it.
        runOnUiThread { refreshParticipantsViews() }
    }

    fun setSecondaryIconVisible(visible: Boolean) {
        if (visible)
            binding?.ivSecondaryIcon?.makeVisible()
        else
            binding?.ivSecondaryIcon?.makeGone()
    }

    fun observeParticipantCount() {
        Logger.d(TAG, "observeParticipantCount: ")
        mLiveSessionViewModel.getParticipantCount().observe(this, { number ->
            onParticipantCountChanged(number)
        })
    }

    fun applyMetaDataValues(values: HMSMetaDataValues) {
        values.mic?.let { setStatusText(getMutedStatusMessage(values.cam, true)) }
        // The avatar is shown exactly when cam is false.
        values.cam?.let { hc ->
            setStatusText(getMutedStatusMessage(hc, true))
            updateAvatarVisibility(hc.not())
        }
    }

    fun getLocalStudentMetaData(): HmsStudentMetaData? {
        val meta = SessionHolder.getHmsSdk()?.getLocalPeer()?.metadata
        // Returns null when the local peer or its metadata is absent. Malformed JSON is not caught
        // here, so Gson's exception reaches the caller.
        return meta?.let { GsonBuilder().create().fromJson(it, HmsStudentMetaData::class.java) }
    }

    fun loadPollResults(hms: PollResultDataHMS) {
        // Earlier results are discarded, so each call replaces the whole result list.
        if (pollResults.size > 0)
            pollResults.clear()

        hms.options.forEach {
            pollResults.add(PollResultData(it.index, it.percent, it.selection))
        }
        populatePollOptions(pollResults)
    }

    fun updateCameraOptionForTutor(isFrontCamera: Boolean) {
        // No switch is started while cameraSwitching is set. Mirroring follows isFrontCamera only
        // after a successful switch, while refreshCameraControls runs right after the request,
        // before its result arrives.
        if (cameraSwitching.not()) {
            CoroutineScope(Dispatchers.Main).launch {
                SessionHolder.getHmsSdk()?.getLocalPeer()?.videoTrack?.switchCamera(object : HMSActionResultListener {
                    override fun onSuccess() {
                        binding?.localVideoRenderer?.setMirror(isFrontCamera)
                    }

                    override fun onError(error: HMSException) {
                    }
                })
                refreshCameraControls()
            }
        }
    }

    fun getSessionManager(): ConfirmDialog? = sessionTimer

    fun buildLeaveRetryDialog(): AlertDialog {

        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which -> onLeaveRetryDialogExit(dialog, which) }
            .setPositiveButton(R.string.retry) { dialog, which -> onLeaveRetryDialogRetry(dialog, which) }
            .setCancelable(false)
            .create()
    }

    fun buildExitRetryDialog(): AlertDialog {

        return AlertDialog.Builder(this)
            .setNegativeButton(R.string.exit) { dialog, which -> onExitRetryDialogExit(dialog, which) }
            .setPositiveButton(R.string.retry) { dialog, which -> onExitRetryDialogRetry(dialog, which) }
            .setCancelable(false)
            .create()
    }

    fun observeMetaDataValues() {
        mLiveSessionViewModel.getMetaDataValues().observe(this, { onMetaDataValuesChanged(it) })
    }

    fun populatePollOptions(list: ArrayList<PollResultData>) {
        if (list.size == 0)
            // With no results yet, one zero-percent, zero-selection placeholder is added per poll
            // option, indexed by list position as a string ("0", "1", "2" for three options).
            createdPollData?.optionList?.forEach { ol -> list.add(PollResultData(list.size.toString(), 0F, 0)) }
        // Options are labelled "A.", "B.", ...
        var optionNumber: Int = 'A'.code
        createdPollData?.optionList?.let { optionList ->
            optionList.forEach { ol ->
                ol.name = "${optionNumber.toChar()}."
                // An option whose index has no entry in the list keeps the percent and selection
                // it already had.
                list.find { it.index == ol.index }?.let { p ->
                    ol.percent = p.percent
                    ol.selection = p.selection
                }
                optionNumber++
            }
            getPollRepository().setPollActive(false)
            mLiveSessionViewModel.showPoll(createdPollData)
        }
        // Set even when there is no created poll and nothing was shown.
        isPollRunning = true
    }

    fun showPollForRejoin() {
        // Posted only in session mode "1", and only if the count has not already been sent.
        if ((sessionMode == "1") && !mLiveSessionViewModel.hasSentParticipantCount()) {
            SessionHolder.eventBus()
                .post(ParticipantCountEvent(0, SessionHolder.getParticipants().size))
        }
    }

    fun setPollResultOnReJoin() {
        Logger.d(TAG, "setPollResultOnReJoin: called")

        // Takes the first peer whose role name is "tutor", compared ignoring case; null when no
        // such peer is present.
        val passivePeer = SessionHolder.getHmsSdk()?.getPeers()?.filter { peer -> peer.hmsRole.name.equals("tutor", true) }?.getOrNull(0) // Get "HMSPeer" of Tutor
        Logger.d(TAG, "Peer Name: ${passivePeer?.name} || Peer Role: ${passivePeer?.hmsRole?.name} || metaData: ${passivePeer?.metadata}")
        if (passivePeer != null) {
            val meta = passivePeer.metadata
            // Null or empty metadata leaves the poll untouched. Parse failures are logged and
            // dropped, so a malformed payload never ends the rejoin.
            if (meta != null && meta.isNotEmpty()) {
                try {
                    val poll = Gson().fromJson(meta, HMSMetaData::class.java)
                    setPollData(poll.poll, false)
                    poll.pollResults?.let { loadPollResults(it) }
                }
                catch (e: Exception) {
                    Logger.e(TAG, "setPollResultOnReJoin: ERROR: ${e.message}")
                }
            }
        }
    }

    fun updateHandRaiseIcon(status: HandRaiseStatus) {
        when (status) {
            HandRaiseStatus.HR_REQ -> {
                binding?.ivHandRaise?.let { Glide.with(this).load(R.drawable.ic_new_hand_raise_student).into(it) }
            }
            HandRaiseStatus.HR_ACC -> {
                binding?.ivHandRaise?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise_cancel, theme))
            }
            else -> {
                // For any status other than requested or accepted, hand raise is also turned off
                // when the session settings disallow it.
                if (!mLiveSessionViewModel.getSessionSettings().hr) {
                    mLiveSessionViewModel.setHandRaiseEnabled(false)
                    toggleHandRaise(false)
                }

                binding?.ivHandRaise?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_hand_raise, theme))
            }
        }
    }

    fun toggleAspectRatio() {
        Logger.d(TAG, "onAspectRatioChangeCalled: ")
        if (mLiveSessionViewModel.isHmsSession().not()) {
            // Alternates between fixed-width and fit; any other current mode becomes fixed-width.
            // HMS sessions use their own toggle instead.
            if (binding?.playerView?.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH) {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            else {
                binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
        }
        else
            toggleHmsAspectRatio()
    }

    fun setScreenSharing(screenSharing: Boolean) {
        isScreenSharing = screenSharing
    }

    fun isPortraitMode(): Boolean {
        val isInPortrait =
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        Logger.d("@@LiveSessionActivity", "isPortraitMode: $isInPortrait")
        return isInPortrait
    }

    fun handleMetaDataUpdate(hmsMetaDataValues: HMSMetaDataValues) {
        // The block or unblock toast appears once per change because the flag is cleared at the
        // end of this block.
        if (mLiveSessionViewModel.isBlockStatusChanged()) {
            if (mLiveSessionViewModel.isUserBlocked()) {
                onToast(
                    java.lang.String.format(
                        getString(R.string.blocked_from_the_live_session),
                        mLiveSessionViewModel.getBlockedUserName()
                    ), R.drawable.ic_new_blocked_user
                )
            } else {
                onToast(
                    java.lang.String.format(
                        getString(R.string.unblocked_from_the_live_session),
                        mLiveSessionViewModel.getBlockedUserName()
                    ), R.drawable.ic_new_unblocked_user
                )
            }
            mLiveSessionViewModel.setBlockStatusChanged(false)
        }

        val currPinnedMessageType = mLiveSessionViewModel.getMetaDataActionType()
        // Action type 0 shows the pinned-message toast. Type 1 shows a toast only when the user is
        // blocked. Other values show nothing.
        when (currPinnedMessageType) {
            0 -> {
                onToast(getString(R.string.message_pinned_successfully), null)
            }
            1 -> {
                if (mLiveSessionViewModel.isUserBlocked()) {
                    onToast(getString(R.string.user_blocked_successfully), null)
                }
            }
        }
//        SAVE THE LATEST METADATA OBJECT
        mLiveSessionViewModel.setLatestMetaData(hmsMetaDataValues)

        // The metadata is applied on the UI thread because this update can arrive off the main
        // thread.
        runOnUiThread {
            applyHmsMetaData(this, hmsMetaDataValues)
        }
    }

    fun onMetaDataFailure() {
        Logger.d("@@LiveSessionActivity", "onHmsSessionMetaDataFailure: ")
    }

    fun adjustSideLayouts() {
        // The hard cast requires both layouts to be non-null and placed in a ConstraintLayout. A
        // null layout makes the cast throw.
        val layoutParams = leftLayout?.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.leftMargin =
            ImageLoader.dpToPx(180f, this).roundToInt()
        leftLayout?.layoutParams = layoutParams

        val params = bottomControlsLayout?.layoutParams as ConstraintLayout.LayoutParams
        // Setting -1 (ConstraintLayout.LayoutParams.UNSET) drops the end constraint, so the 180 dp
        // right margin positions the bottom bar.
        params.endToEnd = -1
        params.rightMargin = ImageLoader.dpToPx(180f, this).roundToInt()
        bottomControlsLayout?.layoutParams = params

    }

    fun readIntentData() {
        Logger.d("@@LiveSessionActivity", "getIntentData: ")
        sessionMode = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        secondaryId = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        isAudioEnabled = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        agoraMode = intent.getIntExtra("PARAM_IS_AGORA", -1)
        mLiveSessionViewModel.setAgoraMode(agoraMode)

        LiveAnalyticsManager.setHmsSession(mLiveSessionViewModel.isHmsSession())
        // Extras.getInt returns 0 for a missing key, so the "?: 0" fallback applies only when
        // there are no extras.
        if (sessionMode?.startsWith("0") == true) {
            currentIndex =
                intent.extras?.getInt("PARAM_ENTITY_ID")
                    ?: 0
            classId = intent.extras?.getInt("PARAM_TYPE")
                ?: 0
            sessionTitle = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else {
            // Any other mode falls back to "0" when the extra is absent, and the elapsed time
            // restarts at zero.
            sessionMode = sessionMode ?: "0"
            elapsedTime = 0L
        }

        // The id may arrive as the literal string "null". toInt() throws on any other non-numeric
        // value.
        if (ValidationUtil.isNotEmpty(intent.getStringExtra("LIVE_SESSION_ID"))
            && intent.getStringExtra("LIVE_SESSION_ID") != "null"
        ) {
            selectedIndex = intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1
        }

        // Both the video and mic flags default to true when the extra is missing.
        isAudioOnly2 = intent.getBooleanExtra("PARAM_VIDEO_TYPE", true)
        isMicOn = intent.getBooleanExtra("PARAM_MIC_TYPE", true)
        micMuted = !isMicOn
        cameraType = intent.extras?.getInt("PARAM_CAMERA_TYPE") ?: 0
        isAudioOnly = intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        setCurrentUserId(getDataManager().getCurrentUserId().toString())
        screenType = intent.getStringExtra("PARAM_SCREEN_TYPE")

        // A JSON param list, when present, overrides selectedIndex, currentIndex and sessionTitle
        // set above.
        if (intent.getStringExtra("PARAM_LIST") != null && intent.getStringExtra(
                "PARAM_LIST"
            ) != "null" && intent.getStringExtra("PARAM_LIST").toString().isNotEmpty()
        ) {
            val paramListStr =
                intent.getStringExtra("PARAM_LIST").toString()
            paramList =
                Gson().fromJson(paramListStr, ParamList::class.java)
            if (paramList.sessionId != null)
                selectedIndex = paramList.sessionId!!
            // An empty entityIds list throws here. Only a null list falls back to -1.
            currentIndex = paramList.entityIds?.get(0)?.toInt() ?: -1
            // A null entityName becomes the string "null" through toString().
            sessionTitle = paramList.entityName.toString()
        }

    }

    fun scheduleMicToggle() {
        if (mLiveSessionViewModel.canToggleMic()) {
            // A 300 ms timer with an empty onTick delays the toggle by 300 ms. Only onFinish does
            // work, and it toggles the mic once.
            val timer = object :
                CountDownTimer(
                    300L, 150L
                ) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    // This holds the new muted state: it stays true when the mic was on (it
                    // becomes muted) and is set to false when the mic was muted (it becomes
                    // enabled).
                    var campToShow = true
                    if (isMicMuted()) {
                        // Non-tutor sessions mute the local track directly. Tutor sessions only
                        // record the new state in the view model and analytics.
                        if (!isTutorSession()) {
                            muteLocalAudio(false)
                        } else {
                            mLiveSessionViewModel.setLocalMicEnabled(true)
                            LiveAnalyticsManager.setMicEnabled(true)
                        }
                        binding?.bottomBar?.ivMic?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_mic,
                                theme
                            )
                        )
                        showMicToast(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
                        campToShow = false
                    } else {
                        if (!isTutorSession()) {
                            muteLocalAudio(true)
                        } else {
                            mLiveSessionViewModel.setLocalMicEnabled(false)
                            LiveAnalyticsManager.setMicEnabled(false)
                        }
                        binding?.bottomBar?.ivMic?.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_new_mic_off,
                                theme
                            )
                        )
                        showMicToast(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
                    }
                    // The muted flag must be updated before the view model and HMS sync read it
                    // back through isMicMuted().
                    setMicMuted(this@LiveSessionActivity, campToShow)
                    mLiveSessionViewModel.onMicMuteChanged(isMicMuted())
                    if (mLiveSessionViewModel.isHmsSession()) {
                        mLiveSessionViewModel.syncHmsMicState(isMicMuted())
                    }
                }
            }
            timer.start()
        }
    }

    fun setupVolumeSeekBar() {
        binding?.volumeLayout?.volumeSeekBar?.max = 10
        binding?.volumeLayout?.volumeSeekBar?.progress =
            mLiveSessionViewModel.getVolume().toInt()

        findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, value: Int, fromUser: Boolean) {

                Logger.d("@@LiveSessionActivity", "seek value: $value")
                // The volume never drops below 1 on the 0–10 scale. Setting progress to 1 fires
                // this listener again with value 1, which stores 1.0 a second time.
                if (value == 0) {
                    binding?.volumeLayout?.volumeSeekBar?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else {
                    mLiveSessionViewModel.setVolume(value.toDouble())
                }
                (mLiveSessionViewModel.getRemoteAudioTrack() as? HMSRemoteAudioTrack)?.setVolume(
                    mLiveSessionViewModel.getVolume()
                )
                updateVolumeUi(mLiveSessionViewModel.getVolume().toInt())
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
    }

    fun buildTrackSettings(): HMSTrackSettings {
        // Tutors get the hardware echo canceler as configured by the view model, the mic as the
        // preview left it, plus video on the preview's camera with auto-resize disabled. Everyone
        // else gets audio-only settings with the echo canceler off.
        return if (isTutor) {
            HMSTrackSettings.Builder()
                .audio(
                    HMSAudioTrackSettings.Builder()
                        .setUseHardwareAcousticEchoCanceler(isTutor && mLiveSessionViewModel.isHardwareEchoCancelerEnabled())
                        .initialState(if (isMicOn) HMSTrackSettings.InitState.UNMUTED else HMSTrackSettings.InitState.MUTED)
                        .build()
                )
                .video(HMSVideoTrackSettings.Builder().disableAutoResize(true)
                    .cameraFacing(if (cameraType == CameraSelector.LENS_FACING_BACK) HMSVideoTrackSettings.CameraFacing.BACK else HMSVideoTrackSettings.CameraFacing.FRONT)
                    .build())
                .build()
        } else {
            HMSTrackSettings.Builder().audio(
                HMSAudioTrackSettings.Builder().setUseHardwareAcousticEchoCanceler(false).build()
            ).build()
        }
    }

    fun withdrawHandRaise() {
        getHmsStudentMetaData()?.let {
            // An accepted hand raise and a pending request each map to their own withdraw action.
            // In any other state nothing is sent and the hand-raised flag is left as it is.
            val action = when (it.handraiseStatus) {
                HandraiseStatus.HR_ACC.name -> {
                    HandraiseStatus.HR_REQ_ACC_WITHDRAW
                }
                HandraiseStatus.HR_REQ.name -> {
                    HandraiseStatus.HR_REQ_WITHDRAW
                }
                else -> {
                    null
                }
            }
            action?.let {
                mLiveSessionViewModel.sendHandraiseAction(it)
                mLiveSessionViewModel.setHandRaised(false)
            }
        }
    }

    fun isAudioUnmuted(): Boolean {
        // An HMS participant with unknown audio state counts as muted. Any other participant with
        // no value counts as unmuted.
        return if (mLiveSessionViewModel.getCurrentParticipant()?.isHmsParticipant == true) {
            mLiveSessionViewModel.getCurrentParticipant()?.isAudioEnabled
                ?: false
        } else {
            mLiveSessionViewModel.getCurrentParticipant()?.audioEnabledLiveData?.value ?: true
        }
    }

    fun savePlayerState() {
        // The player is lateinit and may not be created yet, so state is saved only once it
        // exists.
        if (::simpleExoplayer.isInitialized) {
            playWhenReady = simpleExoplayer.playWhenReady
            currentWindowIndex = simpleExoplayer.currentWindowIndex
            // The position is clamped so a negative value is saved as 0; the Long is narrowed to
            // Int before clamping and widened back afterwards.
            playbackPosition = max(0, simpleExoplayer.contentPosition.toInt()).toLong()
        }
    }

    fun getMutedStatusMessage(isScreenShared: Boolean?, isUserScreenShared: Boolean): String {
        // A null or true isScreenShared gives an empty message.
        return isScreenShared?.let {
            if (it) {
                ""
            } else {
                if (isUserScreenShared) {
                    // With the mic on, only the video is reported as off. Otherwise both mic and
                    // video are.
                    if (mLiveSessionViewModel.getMediaState()
                            .mic == true
                    ) getString(R.string.you_has_turned_off_their_video) else getString(
                        R.string.you_have_turned_off_their_mic_and_video
                    )
                } else {
                    if (mLiveSessionViewModel.getMediaState().mic == true) {
                        getString(R.string.tutor_has_turned_off_their_video)
                    } else {
                        getString(R.string.tutor_have_turned_off_their_mic_and_video)
                    }
                }
            }
        } ?: kotlin.run { "" }
    }

    /**
     * Tutors check only the tutor overview id, and a false result is returned as is. Students
     * check only the student overview id.
     */
    fun isOverviewShowcaseShown(): Boolean {
        (if (isTutor) FancyShowCaseView.Builder(this)
            .showOnce(getString(R.string.openvidu_showcase_tutor_overview_id))
            .build().isShownBefore() else false).let {
            if (it) {
                return it
            }
        }
        val builder = if (!isTutor) {
            FancyShowCaseView.Builder(this)
                .showOnce(getString(R.string.openvidu_showcase_student_overview_id))
        } else return false
        return builder.build().isShownBefore()
    }

    fun setStudentControlsVisibility(isSessionTransitioning: Boolean) {
        Logger.d("@@LiveSessionActivity", "setStudentControlsVisibility: transitioning?: $isSessionTransitioning")
        // INVISIBLE keeps the control's layout space, so the surrounding views don't shift during
        // a transition.
        val visibility = if (isSessionTransitioning) View.INVISIBLE else View.VISIBLE
        binding?.ivStudentControl?.visibility = visibility
    }

    fun updateStudentRaiseHandStatus(metaData: String?) {
        Logger.d("@@LiveSessionActivity", "updateStudentRaiseHandStatus: ")
        try {
            // A null or malformed metaData, or a missing field, ends up in the catch and is only
            // logged. Status values other than the two below leave hand-raise state unchanged.
            val jsonMetaData = Gson().fromJson(metaData, HMSMetaData::class.java)
            val handraiseStatusLocal = jsonMetaData.isHandraiseEnable
            if (handraiseStatusLocal == "HANDRAISE_DISABLED") {
                //Handraise is disabled now
                mLiveSessionViewModel.setHandraiseEnabled(false)
                showCustomToastMessage(
                    getString(R.string.tutor_has_disabled_handraise),
                    R.drawable.ic_new_hand_raise_message
                )
                updateHandRaiseBadge()
            } else if (handraiseStatusLocal == "HANDRAISE_ENABLED") {
                //Handraise enabled
                mLiveSessionViewModel.setHandraiseEnabled(true)
                // Re-enabling also clears any earlier hand-raise request.
                mLiveSessionViewModel.setHandraiseStatus(HandraiseStatus.HR_NONE)
            }
        } catch (e: Exception) {
            Logger.d("@@LiveSessionActivity", "updateStudentRaiseHandStatus: ERROR: ${e.message}")
        }
    }

    fun isShowingLiveSessionFragment(): Boolean {
        // A null binding counts as not showing.
        return (binding?.flLiveSessionFragment?.visibility == View.VISIBLE).also {
            Logger.d("@@LiveSessionActivity", "isShowingLiveSessionFragment: $it")
        }
    }

    fun handleJoinSessionResponse(resp: JoinHMSSessionResponseModel) {
        hlsUrl = resp.data.hlsUrl
        Logger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        if (isTutor) {
            // A 0 ms delay still defers this until the current call returns, so the status text
            // and hand-raise reset run after the session setup below.
            postDelayed({
                showSessionStatus(getString(R.string.joining_the_live_session))
                triggerResetHandRaise()
            }, 0L)
        }
        hlsUrl = resp.data.hlsUrl
        Logger.d("@@LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        Logger.d("@@LiveSessionActivity", "joinHMSSession: token: ${resp.data.token}")
        mLiveSessionViewModel.setStreamKey(resp.data.streamKey)
        mLiveSessionViewModel.setToken(resp.data.token)
        mLiveSessionViewModel.setMeetingUrl(resp.data.meetingUrl)
        mLiveSessionViewModel.setRejoinDelay(resp.data.rejoinDelay)
        entityType = resp.data.entityType
        if (resp.data.screenMirroring) {
            mLiveSessionViewModel.setScreenMirroringMode(1)
        }
        mLiveSessionViewModel.setEchoCancellation(resp.data.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(resp.data.doubleStudentCount)
        setDefaultParticipantCount()
        mLiveSessionViewModel.setHideStudentCount(resp.data.hideStudentCount)
        setStatusVisibility(resp.data.hideStudentCount)
        val isHybridSession = resp.data.hybridSession
        mLiveSessionViewModel.setHybridSession(isHybridSession)
        // Hybrid sessions always turn off zero lag and hand raise, whatever the response says.
        if (isHybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(resp.data.zeroLag)
            val allowHandRaise = resp.data.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(allowHandRaise)
            // Only sessionMode "0" copies allowHandraise into the student-side hand-raise flags.
            if (sessionMode == "0") {
                mLiveSessionViewModel.setHandraiseAvailable(allowHandRaise)
                mLiveSessionViewModel.setHandraiseAllowedForStudent(allowHandRaise)
            }
        }
        // When HLS is off, everyone joins through the HMS SDK. With HLS on, only tutors do,
        // students play the HLS stream, and onSessionJoined is reported here.
        if (!mLiveSessionViewModel.isHlsEnabled()) {
            initHmsSdk(resp.data.token)
        } else {
            if (isTutor) {
                initHmsSdk(resp.data.token)
            } else {
                // Throws if the response carried no hlsUrl.
                startPlayback(hlsUrl!!)
            }

            SessionHolder.onSessionJoined()
        }
        mLiveSessionViewModel.setSessionLoading(false)

        setLeaveButtonText()
        setupSessionViews()
        runAfterDelay(3000)
    }

    fun handleSessionTimerTick(millisUntilFinished: Long) {
        when (millisUntilFinished) {
            // `when` tests for exact equality and in order, so a tick must land on each value
            // exactly to trigger it. If sessionStartTime - 5 equals 300, this branch wins and the
            // snackbar at 300 never shows.
            sessionStartTime - 5 -> {
                if (displayMode != DISPLAY_MODE_SPEAKER) {
                    binding?.layoutContent?.tvTimer?.visibility = View.GONE
                } else {
                    binding?.layoutContent?.tvTimer?.visibility = View.VISIBLE
                }
            }
            300L -> {
                binding?.layoutContent?.tvTimer?.visibility = View.GONE
                val message = getString(R.string.live_class_end)
                showSnackbar(message, 5000, SessionEventType.SESSION_TIMER_UPDATE.ordinal)
            }
            295L -> {
                if (displayMode != DISPLAY_MODE_SPEAKER) {
                    binding?.layoutContent?.tvTimer?.visibility = View.GONE
                } else {
                    binding?.layoutContent?.tvTimer?.visibility = View.VISIBLE
                }
            }
            // At zero the activity is brought back to the front only once isResumeHandled is set.
            // After 6000 ms the timer is restarted and the room state refreshed. Any failure here
            // is logged, not thrown.
            0L -> {
                binding?.layoutContent?.tvTimer?.visibility = View.GONE
                mLiveSessionViewModel.setSessionTimeExceeded(true)
                try {
                    if (isResumeHandled) {
                        Intent(this, this::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            startActivity(this)
                        }
                    }
                    showTimeExceedDialog()
                    postDelayed({
                        setTimerRunning(true)
                        refreshRoomState()
                    }, 6000)
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }
        }
    }

    fun trackCallSource(callSource: Int, fromMethod: String) {
    }

    override fun getSupportedTypes(): IntArray {
        return intArrayOf()
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
    }

    // ---- act-a members

    /** The HMS error dialog on screen (retry or leave), or null; reconnecting and cleanup close it. */
    private var alertDialog: AlertDialog? = null

    /** True while the HMS error dialog is on screen, so a second error does not stack another. */
    var isHmsErrorShown = false

    /** The tutor's status dialog (showTutorMessage), created once and then updated. */
    private var liveSessionStateDialog: DisconnectingDialog? = null

    /** Views looked up through findCachedViewById, by id. */
    private val cachedViews = HashMap<Int, View>()

    /** Set once the room has been asked for, so repeated session data does not join twice. */
    private var isRoomRequested = false

    /** Set when this screen opened the end-of-session screen (summary, feedback, rejoin). */
    private var isEndScreenOpened = false

    private val liveChatFragment by lazy { co.valmera.app.ui.antmedia.ui.session.fragments.LiveChatFragment() }
    private val liveParticipantsFragment by lazy { co.valmera.app.ui.antmedia.ui.session.fragments.LiveParticipantsFragment() }
    private val livePollsFragment by lazy { co.valmera.app.ui.antmedia.ui.session.fragments.LivePollsFragment() }

    /** Re-applies the player's height whenever the screen's content changes size. */
    private val contentLayoutListener =
        View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                adjustExoViewAspectRatio(right - left, bottom - top)
            }
        }

    /** Whether the device is online now. */
    private val isInternetAvailable: Boolean
        get() = isNetworkConnected()

    /** Whether this device has joined the 100ms room (the SDK has a local peer only after join). */
    private val isHmsJoined: Boolean
        get() = SessionHolder.getHmsSdk()?.getLocalPeer() != null

    /** Whether the room's HLS stream is running, that is, the tutor is publishing. */
    private val isPublishing: Boolean
        get() = SessionHolder.getHmsSdk()?.getRoom()?.hlsStreamingState?.running == true

    /** Whether the student's answer to the current poll has been sent. */
    private val isPollAnswerSubmitted: Boolean
        get() = isPollSubmitted

    @get:JvmName("pollActiveNow")
    private val isPollActive: Boolean
        get() = isPollActive()

    @get:JvmName("tutorConnectedNow")
    private val isTutorConnected: Boolean
        get() = isTutorConnected()

    /** Whether the view model holds the student's stream as paused. */
    val isStreamPaused: Boolean
        get() = mLiveSessionViewModel.isStreamPaused()

    /** True while a role change (stage to audience or back) is under way. */
    val isTransitioning: Boolean
        get() = isRoleChangePending

    /** The student's player is paused when it is not set to play; setting it pauses or resumes it. */
    var isPlayerPaused: Boolean
        get() = ::simpleExoplayer.isInitialized && !simpleExoplayer.playWhenReady
        set(value) {
            if (::simpleExoplayer.isInitialized) {
                simpleExoplayer.playWhenReady = !value
            }
        }

    /** The local camera track, drawn in the fallback view while the tutor shows local video. */
    private val hmsVideoTrack: HMSVideoTrack?
        get() = localVideoTrack ?: SessionHolder.getHmsSdk()?.getLocalPeer()?.videoTrack

    /** Sent with LiveClassEndedEvent: true when the tutor ended the class for everyone. */
    private val endSessionFlag: Boolean
        get() = isTutor

    fun getDataManager(): DataManager = dataManager

    fun getDataSourceFactory(): DataSource.Factory = lazyDataSourceFactory

    fun getUserType(): String? = dataManager.userType

    /** The name the user has in the room: the profile name, else the user id. */
    fun getParticipantName(): String {
        val name = dataManager.userName
        return if (!name.isNullOrBlank()) name else dataManager.userId ?: ""
    }

    /** The name shown in the watermark over the video. */
    fun getDisplayTitle(): String = getParticipantName()

    fun getHmsStudentMetaData(): HmsStudentMetaData? = getLocalStudentMetaData()

    fun getLiveSessionState(): DisconnectingDialog? = liveSessionStateDialog

    fun getChatFragment(): co.valmera.app.ui.antmedia.ui.session.fragments.LiveChatFragment = liveChatFragment

    fun getParticipantsFragment(): co.valmera.app.ui.antmedia.ui.session.fragments.LiveParticipantsFragment = liveParticipantsFragment

    fun getPollsFragment(): co.valmera.app.ui.antmedia.ui.session.fragments.LivePollsFragment = livePollsFragment

    /** 0 for the live HLS stream, which is stopped when the class ends; 1 for any other, paused. */
    fun getPlayerMode(): Int = if (streamType == STREAM_TYPE_HLS) 0 else 1

    /** A view of this screen by id, looked up once and then kept. */
    fun findCachedViewById(id: Int): View? {
        cachedViews[id]?.let { return it }
        val view: View? = findViewById(id)
        if (view != null) cachedViews[id] = view
        return view
    }

    fun injectDependencies() {
        setupDependencies()
    }

    fun initViews() {
        Logger.d(TAG, "initViews: ")
        // The second view model field is the same instance; several handlers read that one.
        liveSessionViewModel = mLiveSessionViewModel
        hideSystemUi()
        setupVolumeSeekBar()
        setLeaveButtonText()
        initEventListeners()
    }

    fun initObservers() {
        Logger.d(TAG, "initObservers: ")
        observeError()
        observeViewModel()
        observeMetaDataValues()
        observeParticipantCount()
        observeChatCount()
        observeMuteNotification()
        observeInternetFlowDialog()
        lifecycleScope.launch { observeLiveEventsCoroutine() }
    }

    fun initUiState() {
        Logger.d(TAG, "initUiState: ")
        hideSessionOverlays()
        updateAvatarVisibility(false)
        startFloatingAnimation()
    }

    /** Last step of onCreate: permissions first, then the network observers; blocked apps are checked. */
    fun finishSetup() {
        Logger.d(TAG, "finishSetup: ")
        checkPermissionsAndStart()
        loadBlockedPackages()
    }

    fun initPlayerViews() {
        // Students watch the stream in the player; the tutor's own video is drawn by the renderer.
        binding?.playerView?.visibility = if (isTutor) View.GONE else View.VISIBLE
        binding?.surfaceView?.visibility = View.GONE
    }

    fun initPollViews() {
        // The unread poll count shows only once a poll arrives.
        if (!isPollRunning) {
            findCachedViewById(R.id.tvPollCount)?.visibility = View.GONE
        }
    }

    fun initChatViews() {
        binding?.tvChatBadge?.let { ViewUtils.hide(it) }
        binding?.ivNewMessage?.let { ViewUtils.hide(it) }
        // The side tab opens the chat panel (onClick handles its id).
        binding?.linNormalMode?.tvLiveSessionChat?.setOnClickListener(this)
    }

    fun initControlViews() {
        // The bottom bar's mic and end-call buttons (onClick handles their ids).
        listOf(R.id.ivMuteStatus, R.id.ivNewEndCall).forEach { findViewById<View>(it)?.setOnClickListener(this) }
        binding?.bottomBarLayout?.ivNewAudioStatus?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, if (micMuted) R.drawable.ic_new_mic_off else R.drawable.ic_new_mic, theme)
        )
        binding?.bottomBarLayout?.ivNewVideoStatus?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, if (videoDisabled) R.drawable.ic_new_video_of else R.drawable.ic_new_video, theme)
        )
        if (!isTutor) {
            setStudentControlsVisibility(isTransitioning)
        }
    }

    fun initParticipantViews() {
        // Only the tutor opens the participants list.
        binding?.tvParticipants?.visibility = if (isTutor) View.VISIBLE else View.GONE
        setDefaultParticipantCount()
    }

    fun initStageViews() {
        // The tutor's camera is on stage; a student's fallback view shows only after a hand raise
        // is accepted.
        binding?.localVideoRenderer?.visibility = if (isTutor) View.VISIBLE else View.GONE
        binding?.wvFallBack?.visibility = View.GONE
    }

    fun initToolbarViews() {
        if (sessionTitle.isNotEmpty()) {
            binding?.layoutToolbar?.tvSessionTitle?.text = sessionTitle
        }
    }

    fun initNetworkViews() {
        hideNetworkLayout(this)
        binding?.layoutNoInternet?.let { ViewUtils.hide(it) }
    }

    /** Follows the content's size so the player keeps its 16:9 height after rotation or resize. */
    fun addOnLayoutChangeListener() {
        val content = findViewById<View>(android.R.id.content) ?: return
        content.removeOnLayoutChangeListener(contentLayoutListener)
        content.addOnLayoutChangeListener(contentLayoutListener)
    }

    /** True once the player view has been laid out and has a width to size from. */
    fun isLayoutReady(): Boolean = binding?.exoPlayer?.let { it.isLaidOut && it.width > 0 } == true

    /** Whether a permission of the list to request is granted already. */
    fun isAudioMuted(permission: String): Boolean = hasPermission(permission)

    fun isPermissionGranted(permission: String): Boolean = hasPermission(permission)

    /** Every permission was granted: the network observers start. */
    fun initRoomAfterPermissions() {
        Logger.d(TAG, "initRoomAfterPermissions: ")
        observeNetworkChange()
        observeInternetConnection()
    }

    fun isChatOpen(): Boolean = chatOpen

    fun isControlsShowing(): Boolean = binding?.liveControlsLayout?.root?.visibility == View.VISIBLE

    fun isMicMuted(): Boolean = micMuted

    /** A poll is active while one is held and its timer runs. */
    fun isPollActive(): Boolean = isPollRunning && createdPollData != null

    /**
     * The tutor counts as connected while online; for a student, while a tutor peer is in the room
     * or the tutor's stream is playing.
     */
    fun isTutorConnected(): Boolean {
        if (isTutor) return isNetworkConnected()
        val tutorInRoom = SessionHolder.getHmsSdk()?.getPeers()?.any { it.hmsRole.name == "tutor" } == true
        return tutorInRoom || (::simpleExoplayer.isInitialized && simpleExoplayer.isPlaying)
    }

    fun isTutorConnected(activity: LiveSessionActivity): Boolean = activity.isTutorConnected()

    fun isSessionEnded(): Boolean = isEnded || mLiveSessionViewModel.isSessionEnded()

    /** A student watches the HLS stream unless on stage through WebRTC. */
    fun isHlsMode(): Boolean = !isTutor && !hlsUrl.isNullOrEmpty() && !mLiveSessionViewModel.isWebRtcStudent

    fun isFromFeedback(): Boolean = isEndScreenOpened

    /** The side sheet is expanded when it takes its parent's whole height. */
    fun isSideSheetExpanded(): Boolean {
        val sheet = binding?.sideSheetContainer ?: return false
        val parent = sheet.parent as? View ?: return false
        return sheet.visibility == View.VISIBLE && sheet.height > 0 && sheet.height >= parent.height
    }

    fun closeSideSheet() {
        binding?.sideSheetContainer?.let { sheet ->
            supportFragmentManager.findFragmentById(sheet.id)?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            ViewUtils.hide(sheet)
        }
        mLiveSessionViewModel.setSideSheetExpanded(false)
        mLiveSessionViewModel.setSidePanelOpen(false)
    }

    /** Closes the side menu: its fragment is removed and the container hidden. */
    fun closeSideMenu() {
        supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        binding?.fragmentContainer?.let { ViewUtils.hide(it) }
        chatOpen = false
    }

    fun hideHandRaiseViews() {
        binding?.ivHandRaise?.gone()
        binding?.tvRaiseHand?.gone()
    }

    /**
     * Clears what would cover the feature tour (the status snackbar, the request banner and the
     * connected toast), then starts the queued steps.
     */
    fun hideShowcaseViews() {
        postDisposeOnUi()
        binding?.llTutorRequest?.makeGone()
        binding?.connectedToast?.root?.gone()
        helper?.show()
    }

    fun addParticipant(userTypeEvent: Int, peer: HMSPeer) {
        onPeerJoined(userTypeEvent, peer)
    }

    fun applySessionMetaData(values: HMSMetaDataValues) {
        applyMetaDataValues(values)
        // A student's hand-raise button follows the room's hand-raise setting.
        if (!isTutor) {
            if (values.hr) refreshHandRaiseButton() else hideHandRaiseViews()
        }
    }

    fun applyHmsMetaData(activity: LiveSessionActivity, values: HMSMetaDataValues) {
        activity.applySessionMetaData(values)
    }

    fun handleAudioError(error: Exception, showMessage: Boolean) {
        logAudioError(error, showMessage)
    }

    fun handlePlayerError(error: ExoPlaybackException, showMessage: Boolean) {
        reportError(error, showMessage)
    }

    fun handleExistingSessionResult(data: ExistingData?) {
        // Gson leaves the data null when the response has none.
        if (data == null) {
            Logger.e(TAG, "handleExistingSessionResult: no session data")
            return
        }
        applyExistingData(data)
    }

    /**
     * Opens the room for the session data just loaded: an HMS session joins through the join
     * request, any other starts WebRTC. Later calls leave the room already asked for as it is.
     */
    fun createWebRTCSession() {
        if (isRoomRequested || isHmsJoined) return
        isRoomRequested = true
        dataManager.setCurrentSessionId(selectedIndex.toString())
        if (mLiveSessionViewModel.isHmsSession()) {
            observeJoinSession()
        } else {
            initWebRtc()
        }
    }

    /** The start request gave the room's token: the SDK joins with it. */
    fun handleToken(token: String) {
        if (token.isBlank()) {
            Logger.e(TAG, "handleToken: no token")
            return
        }
        mLiveSessionViewModel.setToken(token)
        initHmsSdk(token)
    }

    fun handleJoinHmsSessionModel(model: JoinHMSSessionResponseModel?) {
        onJoinResponse(this, model)
    }

    /** Records a step of the internet-flow check (7: the dialog shown, 8: the flow works again). */
    fun handleInternetFlowEvent(step: Int, source: String) {
        Logger.d(TAG, "handleInternetFlowEvent: $step from $source")
        trackCallSource(step, source)
        mLiveSessionViewModel.addEventLog("internet flow event $step", source)
    }

    /** The dialog shown when the network blocks the live class: fall back to the other route, or leave. */
    fun createNetworkFailedDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.live_internet_flow_not_working)
            .setPositiveButton(R.string.live_use_fallback) { d, w -> onFallbackDialogPositiveClick(d, w) }
            .setNegativeButton(R.string.exit) { d, w -> onFallbackDialogNegativeClick(d, w) }
            .setCancelable(false)
            .create()
    }

    /** Reports an HMS action's failure and offers to retry (rejoin) or leave. */
    fun handleHmsException(error: HMSException, errorType: HmsErrorType) {
        Logger.e(TAG, "handleHmsException: ${errorType.name}: ${error.description}")
        val map = HashMap<String, Any>()
        map["errorType"] = errorType.name
        map["classStarted"] = classStarted
        map["isAgora"] = agoraMode.toString()
        map["message"] = error.message + error.code
        AnalyticsTracker.trackEvent("live_error", map, this)
        lifecycleScope.launch(Dispatchers.Main) {
            showHmsErrorDialog(getString(R.string.label_error_live_error, error.code.toString()))
        }
    }

    private fun showHmsErrorDialog(message: String) {
        if (isHmsErrorShown || isFinishing) return
        isHmsErrorShown = true
        alertDialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.retry) { d, w -> onHmsErrorDialogRetry(d, w) }
            .setNegativeButton(R.string.exit) { d, w -> onHmsEndErrorDialogNegativeClick(d, w) }
            .setCancelable(false)
            .create()
        alertDialog?.show()
    }

    fun dismissHMSErrorDialog() {
        alertDialog?.dismiss()
        alertDialog = null
        isHmsErrorShown = false
    }

    /** Zero-lag viewing ends: the WebRTC viewer connection is marked closed so it can open again later. */
    fun disconnectWebSocket() {
        Logger.d(TAG, "disconnectWebSocket: ")
        mLiveSessionViewModel.isWebRtc(false)
        mLiveSessionViewModel.setWebRtcRequested(false)
    }

    /** From Android 10 screen capture runs in a foreground service; it must not outlive the class. */
    fun cleanUpForApi29() {
        liveServiceConnection?.let { connection ->
            try {
                unbindService(connection)
            } catch (e: IllegalArgumentException) {
                Logger.e(TAG, "cleanUpForApi29: service not bound")
            }
        }
        liveServiceConnection = null
        liveClassService = null
        stopService(Intent(this, LiveClassService::class.java))
        mediaProjectionManager = null
    }

    /** The tutor confirms before ending the class for everyone; anyone else leaves at once. */
    fun endCall() {
        if (isTutor) {
            showExitDialog()
        } else {
            finishCall()
        }
    }

    fun finishCall() {
        isCallEnding = true
        closeSessionAfterDelay(0L)
    }

    /**
     * After the delay the room is left and released, the end-of-session screen opens and this
     * screen closes. Both are posted with the same delay, so the cleanup runs first.
     */
    fun closeSessionAfterDelay(delayMillis: Long) {
        isEnded = true
        performCleanUp2(delayMillis)
        postDelayed({
            openEndSummary()
            finish()
        }, delayMillis)
    }

    private fun openEndSummary() {
        if (!::whoCalledMe.isInitialized) {
            whoCalledMe = secondaryId ?: ""
        }
        isEndScreenOpened = true
        openEndSessionScreen()
    }

    /**
     * Builds, once, the notice a student gets when the class has ended: its OK closes the session
     * and opens the summary.
     */
    fun initialiseClassCardEndDialog() {
        if (noticeDialog != null) return
        noticeDialog = AlertDialog.Builder(this)
            .setTitle(sessionTitle)
            .setMessage(R.string.live_class_card_ended)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                closeSessionAfterDelay(0L)
            }
            .setCancelable(false)
            .create()
    }

    /** Leaves the class without the summary: the room is released and the screen closes. */
    fun exitLiveSession() {
        isEnded = true
        performCleanUp2(0L)
        postDelayed({ leaveSession() }, 0L)
    }

    fun exitSession() {
        dismissHMSErrorDialog()
        exitLiveSession()
    }

    /** The leave button: the tutor ends the class (after confirming), anyone else leaves. */
    fun handleLeaveAction() {
        isCallEnding = true
        endCall()
    }

    /** After a lost connection the session is reconnected instead of joined again. */
    fun handleReconnectAction() {
        connectionLost = true
        reconnecting = true
        initSession()
    }

    /** Releases the student's player, keeping where it was so a restart resumes there. */
    fun handlePlayerRelease() {
        if (::simpleExoplayer.isInitialized) {
            savePlayerState()
            simpleExoplayer.release()
            binding?.playerView?.player = null
        }
        isPlayerReady = false
    }

    fun handlePlayerRestart() {
        savePlayerState()
        restartExoPlayer()
    }

    // ---- act-c members

    /**
     * Set when the HMS error dialog's positive action runs after a join.
     */
    var sessionJoined: Boolean = false

    /**
     * True once a status snackbar has been shown; toggleSnackbar keeps it in step with show/hide.
     */
    var showingSnackbar: Boolean = false

    private var currentUserId: String = ""
    private var isHostLeaving = false
    private var isRoomEndConfirmed = false
    private var isRoomLeft = false
    private var isExitDialogShowing = false
    private var isSessionTimerRunning = false
    private var isSessionTimeOver = false
    private var sessionCountDown: CountDownTimer? = null

    /**
     * The session timer dialog, under the name the cleanup code uses.
     */
    private val sessionManager: ConfirmDialog?
        @JvmName("sessionManagerDialog") get() = getSessionManager()

    /**
     * The URL this session plays: the HLS url from the join response, else the player's url.
     */
    val sessionUrl: String
        get() = hlsUrl ?: exoPlayerUrl

    /**
     * Keeps the tutor-message dialog that showTutorMessage creates once and then updates; read
     * back through getLiveSessionState.
     */
    fun setLiveSessionState(dialog: DisconnectingDialog?) {
        liveSessionStateDialog = dialog
    }

    fun runAfterDelay(action: () -> Unit, delayMillis: Long) {
        postDelayed(action, delayMillis)
    }

    /**
     * Re-applies the latest session metadata the view model holds after the delay, e.g. when a
     * SESSION_METADATA_UPDATED message arrives or shortly after joining.
     */
    fun runAfterDelay(delayMillis: Long) {
        postDelayed({
            mLiveSessionViewModel.getMetaDataValues().value?.let { onHmsMetaDataReceived(it) }
        }, delayMillis)
    }

    /**
     * Unlike postDelayed, the action runs even while the activity is finishing.
     */
    fun runDelayed(action: () -> Unit, delayMillis: Long) {
        mainHandler.postDelayed({ action() }, delayMillis)
    }

    fun scheduleLeave(delayMillis: Long) {
        Logger.d(TAG, "scheduleLeave: in $delayMillis ms")
        postDelayed({ leaveSession() }, delayMillis)
    }

    fun resumePlayer() {
        Logger.d(TAG, "resumePlayer: ")
        if (::simpleExoplayer.isInitialized) {
            binding?.surfaceView?.visibility = View.GONE
            binding?.playerView?.visibility = View.VISIBLE
            simpleExoplayer.playWhenReady = true
        }
    }

    fun setBuffering(buffering: Boolean) {
        binding?.llLoader?.visibility = if (buffering) View.VISIBLE else View.GONE
    }

    fun setCallEnded(ended: Boolean) {
        isEnded = ended
    }

    /**
     * Top and bottom controls of the video; hideVideoBottomTopViews hides them after the timeout.
     */
    fun setControlsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding?.liveControlsLayout?.root?.visibility = visibility
        binding?.layoutToolbar?.root?.visibility = visibility
    }

    /**
     * The side controls, hidden in full screen.
     */
    fun setControlsVisibility(visible: Boolean) {
        binding?.layoutControls?.root?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setCurrentUserId(userId: String) {
        currentUserId = userId
    }

    fun setHostLeaving(leaving: Boolean) {
        isHostLeaving = leaving
    }

    fun setPlayerActive(active: Boolean) {
        isPlayerInitialised = active
    }

    fun setRoomLeft(left: Boolean) {
        isRoomLeft = left
    }

    fun setSessionEnding(ending: Boolean) {
        isCallEnding = ending
    }

    /**
     * Records the url playback starts from.
     */
    fun setStatusMessage(playbackUrl: String) {
        Logger.d(TAG, "setStatusMessage: playing $playbackUrl")
        exoPlayerUrl = playbackUrl
    }

    /**
     * true (re)starts the session countdown, false stops it.
     */
    fun setTimerRunning(running: Boolean) {
        if (running) {
            // A countdown already under way is left to run.
            if (!isSessionTimerRunning) startSessionTimer()
        } else {
            sessionCountDown?.cancel()
            sessionCountDown = null
            isSessionTimerRunning = false
        }
    }

    /**
     * Counts the expected session duration down in seconds; each tick goes to
     * handleSessionTimerTick. Once it has run out, a restart counts the grace period up to
     * durationLimit instead. Nothing starts while the duration is unknown.
     */
    fun startSessionTimer() {
        sessionCountDown?.cancel()
        val seconds = if (isSessionTimeOver) durationLimit - sessionStartTime else sessionStartTime
        if (seconds <= 0L) {
            Logger.d(TAG, "startSessionTimer: no session duration yet")
            isSessionTimerRunning = false
            return
        }
        isSessionTimerRunning = true
        sessionCountDown = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                handleSessionTimerTick(millisUntilFinished / 1000L)
            }

            override fun onFinish() {
                isSessionTimerRunning = false
                isSessionTimeOver = true
                handleSessionTimerTick(0L)
            }
        }.start()
    }

    fun startPollTimer(durationMillis: Long) {
        isPollRunning = true
        startTimer(durationMillis)
    }

    fun stopCountDownTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
        isPollRunning = false
    }

    fun setupSessionViews() {
        if (sessionTitle.isNotEmpty()) {
            binding?.layoutToolbar?.tvSessionTitle?.text = sessionTitle
        }
        setDefaultParticipantCount()
        updateControlViews()
    }

    /**
     * A tutor publishes, so the local video shows instead of the player.
     */
    fun setupTutorSession() {
        binding?.playerView?.visibility = View.GONE
        binding?.surfaceView?.visibility = View.VISIBLE
        binding?.ivStudentControl?.visibility = View.GONE
        setControlsVisibility(true)
        setLeaveButtonText()
    }

    /**
     * A student watches the stream, so the player shows instead of the local video.
     */
    fun setupStudentSession() {
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE
        setStudentControlsVisibility(false)
        setLeaveButtonText()
    }

    fun showActionMessage(message: String, iconRes: Int) {
        showCustomToastMessage(message, iconRes)
    }

    fun showMessageWithIcon(message: String, iconRes: Int) {
        showCustomToastMessage(message, iconRes)
    }

    fun showMicToast(message: String, iconRes: Int) {
        showCustomToastMessage(message, iconRes)
    }

    fun showConnectedMessage(activity: LiveSessionActivity, message: String) {
        activity.showConnectedToastMessage(message)
    }

    /**
     * The network came back: a short green snackbar.
     */
    fun showConnectionMessage(message: String) {
        snackbarMessage = message
        showSnackbar(message, Snackbar.LENGTH_SHORT, LiveMessageType.NETWORK_CONNECTED.ordinal)
    }

    fun showConnectionStatus(message: String) {
        showConnectedToastMessage(message)
    }

    /**
     * Full error screen for students: the player stops and the message shows in the error layout.
     */
    fun showErrorScreen(message: String) {
        Logger.e(TAG, "showErrorScreen: $message")
        pausePlayer()
        binding?.throwableLayout?.tvTitle?.text = message
        binding?.throwableLayout?.tvTitle?.visibility = View.VISIBLE
        binding?.errorLayout?.root?.visibility = View.VISIBLE
        // A student whose room the tutor ended gets the class-ended notice; its OK opens the summary.
        if (!isTutor && mLiveSessionViewModel.isSessionEnded()) {
            initialiseClassCardEndDialog()
            noticeDialog?.show()
        }
    }

    fun showSuccessScreen() {
        openEndSessionScreen()
        finish()
    }

    /**
     * Opens the exit dialog unless it is already open.
     */
    fun showExitConfirmation() {
        if (isExitDialogShowing) return
        updateExitDialogState(true)
        showExitDialog()
    }

    fun updateExitDialogState(showing: Boolean) {
        isExitDialogShowing = showing
    }

    fun showHmsError(error: HMSException, type: ErrorEventType) {
        Logger.e(TAG, "showHmsError: $type; code: ${error.code}; ${error.description}")
        showStatusMessage(getString(R.string.rejoining_the_live_session))
    }

    /**
     * A permission was denied but may be asked again: explain and ask again, or leave.
     */
    fun showPermissionRationale() {
        AlertDialog.Builder(this)
            .setMessage(R.string.required_permission)
            .setPositiveButton(R.string.retry) { dialog, _ ->
                dialog.dismiss()
                requestRequiredPermissions()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                finishWithRequiredPermission()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * A permission was denied for good: only the app settings can grant it now.
     */
    fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.enable_permissions_from_settings)
            .setPositiveButton(R.string.settings) { dialog, _ ->
                dialog.dismiss()
                startActivity(
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", packageName, null))
                )
                finish()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                finishWithSettingsPermission()
            }
            .setCancelable(false)
            .show()
    }

    fun showProgressMessage(message: String) {
        binding?.tvLoaderMessage?.text = message
        binding?.tvLoaderMessage?.visibility = View.VISIBLE
        binding?.llLoader?.visibility = View.VISIBLE
    }

    fun showSessionStatus(message: String) {
        binding?.tvStatus?.text = message
        binding?.tvStatus?.visibility = View.VISIBLE
    }

    /**
     * An indefinite status snackbar; the offline and tutor-offline texts get their own colours.
     */
    fun showStatusMessage(message: String) {
        val msgType = when (message) {
            getString(R.string.no_internet_error) -> LiveMessageType.NETWORK_DISCONNECTED.ordinal
            getString(R.string.network_issue_tutor_end_error) -> LiveMessageType.TUTOR_NETWORK_DISCONNECTED.ordinal
            else -> DEFAULT_INT_VALUE
        }
        snackbarMessage = message
        showSnackbar(message, Snackbar.LENGTH_INDEFINITE, msgType)
    }

    fun showStatusMessage(activity: LiveSessionActivity, message: String) {
        activity.showStatusMessage(message)
    }

    fun showToastRes(messageRes: Int) {
        showToast(messageRes)
    }

    fun showTourStep(
        view: View,
        title: String,
        desc1: String,
        desc2: String,
        leftText: String?,
        rightText: String,
        leftListener: View.OnClickListener?,
        rightListener: View.OnClickListener?
    ) {
        // No left text hides the left button.
        bindShowcaseViews(view, title, desc1, desc2, leftText ?: "", rightText, leftListener, rightListener)
    }

    fun showTutorName(tutorName: String) {
        setHostDetails(tutorName)
    }

    /**
     * May be called off the main thread.
     */
    fun showWaitingState() {
        runOnUiThread {
            showStatusMessage(getString(R.string.waiting_for_video))
        }
    }

    /**
     * Plays the HLS stream at url: a new player, or the existing one rebuilt for the new url.
     */
    fun startHlsPlayback(url: String) {
        Logger.d(TAG, "startHlsPlayback: $url")
        hlsUrl = url
        exoPlayerUrl = url
        if (::simpleExoplayer.isInitialized) {
            restartExoPlayer()
        } else {
            initExoPlayer()
        }
        startPlayback(url)
    }

    /**
     * Back to the HLS viewer: the player replaces the WebRTC view and plays the session's HLS url.
     */
    fun startHlsViewRole() {
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE
        val url = hlsUrl ?: mLiveSessionViewModel.getHlsUrl()
        if (!url.isNullOrEmpty()) {
            startHlsPlayback(url)
        }
    }

    /**
     * Publishes again with the tutor's own mic and camera choices.
     */
    fun startLiveStream() {
        // Nothing is published again once the host is leaving or has left the room.
        if (isHostLeaving || isRoomLeft) return
        val sdk = SessionHolder.getHmsSdk()
        sdk?.localPeer?.videoTrack?.setMute(videoDisabled)
        sdk?.localPeer?.audioTrack?.setMute(micMuted)
        onPublishStarted(sdk?.getRoom()?.roomId)
    }

    /**
     * The host stops publishing: local tracks muted and the HLS stream stopped.
     */
    fun stopHostStream() {
        val sdk = SessionHolder.getHmsSdk() ?: return
        sdk.localPeer?.videoTrack?.setMute(true)
        sdk.localPeer?.audioTrack?.setMute(true)
        sdk.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                Logger.e(TAG, "stopHostStream: ${error.description}")
            }

            override fun onSuccess() {
                Logger.d(TAG, "stopHostStream: HLS stopped")
            }
        })
    }

    fun startSession() {
        binding?.connectingLayout?.visibility = View.GONE
        binding?.connectingText?.visibility = View.GONE
        if (!classStarted) {
            classStarted = true
            mLiveSessionViewModel.onSessionStarted()
        }
    }

    fun triggerStartSession() {
        runOnUiThread { startSession() }
    }

    fun triggerStartSession(activity: LiveSessionActivity) {
        activity.triggerStartSession()
    }

    /**
     * Playback, timers and publishing stop; the session counts as ended.
     */
    fun stopSession() {
        Logger.d(TAG, "stopSession: ")
        pausePlayer()
        stopCountDownTimer()
        setTimerRunning(false)
        if (isTutor) stopHostStream()
        isEnded = true
    }

    fun submitPollAnswer(data: CreatedPollData, option: OptionData) {
        submitPollResponse(data, option)
        // Sent now, so the answer kept from offline is no longer needed.
        if (isPollSubmitted) selectedOption = null
    }

    fun submitPollOption(data: CreatedPollData, option: OptionData) {
        selectedOptionData = option
        submitPollResponse(data, option)
    }

    fun switchCamera(refreshPollCount: Boolean) {
        SessionHolder.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(
            SwitchCameraListener(this, refreshPollCount)
        )
    }

    /**
     * FIT and FILL swap on the WebRTC renderer; the view model keeps the current type.
     */
    fun toggleHmsAspectRatio() {
        val fill = mLiveSessionViewModel.currentScalingType() != RendererCommon.ScalingType.SCALE_ASPECT_FILL.name
        val type = if (fill) RendererCommon.ScalingType.SCALE_ASPECT_FILL else RendererCommon.ScalingType.SCALE_ASPECT_FIT
        mLiveSessionViewModel.updateScalingType(type.name)
        binding?.webRtcRenderer?.setScalingType(type)
        binding?.webRtcRenderer?.requestLayout()
    }

    fun toggleSnackbar(show: Boolean) {
        if (show) snackbar?.show() else snackbar?.dismiss()
        showingSnackbar = show
    }

    fun toggleSpeaker() {
        setVolumeControl()
        updateSpeakerIcon(mLiveSessionViewModel.getVolume().toInt())
    }

    fun updateVideoScaling() {
        toggleAspectRatio()
    }

    fun trackStep(step: Int, source: String) {
        val entry = "user $currentUserId step $step: $source"
        Logger.d(TAG, "trackStep: $entry")
        // Called from the connectivity flows on a background dispatcher.
        synchronized(logs) { logs.add(entry) }
    }

    fun triggerConnectionUpdate(activity: LiveSessionActivity) {
        activity.updateConnectionStatus()
    }

    /**
     * Online again: offline banners go away and the view model hears about it. Offline, nothing
     * changes.
     */
    fun updateConnectionStatus() {
        if (!isNetworkConnected()) return
        if (isStatusSnackbarShowing()) snackbar?.dismiss()
        binding?.layoutNetworkError?.root?.let { ViewUtils.hide(it) }
        mLiveSessionViewModel.updateConnectionStatus(true)
    }

    fun triggerDismissPoll() {
        mLiveSessionViewModel.setPollVisible(false)
    }

    fun triggerHideLoading() {
        runOnUiThread {
            binding?.loadingText?.let { ViewUtils.hide(it) }
            binding?.loadingLayout?.root?.visibility = View.GONE
            binding?.statusText?.visibility = View.GONE
        }
    }

    fun triggerPollCount(count: Int) {
        runOnUiThread {
            val pollCountView = findViewById<TextView>(R.id.tvPollCount) ?: return@runOnUiThread
            pollCountView.text = count.toString()
            // Shown only for a poll that is not already open.
            pollCountView.visibility =
                if (count > 0 && createdPollData != null && !getPollRepository().isVisible) View.VISIBLE else View.GONE
        }
    }

    fun triggerRefreshPollCount() {
        runOnUiThread { observePollCountVisibility(this, createdPollData != null) }
    }

    fun triggerResetHandRaise() {
        isHandRaised = false
        mLiveSessionViewModel.setHandRaiseStatus(HandraiseStatus.HR_NONE)
        mLiveSessionViewModel.setHandRaised(false)
        runOnUiThread { refreshHandRaiseButton() }
    }

    fun triggerResetPollState() {
        mainHandler.removeCallbacks(disposeRunner)
        mainHandler.post(disposeRunner)
    }

    /**
     * The tutor's stream is already live when a student arrives.
     */
    fun tutorJoinedClass() {
        SessionHolder.setTutorJoined(true)
        postDisposeOnUi()
        triggerStartSession()
    }

    fun updateControlViews() {
        binding?.layoutControls?.ivMic?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, if (micMuted) R.drawable.ic_new_mic_off else R.drawable.ic_new_mic, theme)
        )
        binding?.layoutControls?.ivCamera?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, if (videoDisabled) R.drawable.ic_new_video_of else R.drawable.ic_new_video, theme)
        )
    }

    /**
     * Hand raise turned off by the tutor: the button shows as disabled.
     */
    fun updateHandRaiseBadge() {
        val icon = if (mLiveSessionViewModel.isHandraiseEnabled()) R.drawable.ic_new_hand_raise else R.drawable.ic_new_hand_raised_disabled
        binding?.ivHandRaise?.setImageDrawable(ResourcesCompat.getDrawable(resources, icon, theme))
    }

    fun updateLayoutForFragment() {
        val hasFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) != null
        binding?.fragmentContainer?.visibility = if (hasFragment) View.VISIBLE else View.GONE
    }

    /**
     * Mutes or unmutes the local mic, when there is one, and shows it on the mic button.
     */
    fun updateMicState(muted: Boolean) {
        mMicMuted = muted
        // Muting always reaches the track; unmuting only when the student may use the mic.
        if (muted || mLiveSessionViewModel.isMicAllowed()) {
            SessionHolder.getHmsSdk()?.localPeer?.audioTrack?.setMute(muted)
        }
        binding?.layoutControls?.ivMic?.setImageDrawable(
            ResourcesCompat.getDrawable(resources, if (muted) R.drawable.ic_new_mic_off else R.drawable.ic_new_mic, theme)
        )
    }

    fun updateProgress(message: String, duration: Int, msgType: Int) {
        snackbarMessage = message
        showSnackbar(message, duration, msgType)
    }

    fun updateSessionState() {
        if (mLiveSessionViewModel.isSessionEnded()) {
            setControlsVisible(false)
            return
        }
        updateControlViews()
        if (!isNetworkConnected()) {
            showStatusMessage(getString(R.string.no_internet_error))
        }
    }

    fun updateSessionViews() {
        setupSessionViews()
    }

    /**
     * A paused stream offers the resume button.
     */
    fun updateStreamViews() {
        binding?.layoutControls?.ivResumeStream?.visibility =
            if (mLiveSessionViewModel.isStreamPaused()) View.VISIBLE else View.GONE
    }

    /**
     * A student on stage shows the WebRTC view; otherwise the HLS player.
     */
    fun updateStageViews() {
        val onStage = mLiveSessionViewModel.isStudentOnStage()
        binding?.surfaceView?.visibility = if (onStage) View.VISIBLE else View.GONE
        binding?.playerView?.visibility = if (onStage) View.GONE else View.VISIBLE
    }

    fun updateVolumeUi(volume: Int) {
        binding?.volumeLayout?.volumeSeekBar?.progress = volume
        updateSpeakerIcon(volume)
    }

    // ---- act-b members

    /**
     * The live session id is the one the activity was opened with (LIVE_SESSION_ID, or the
     * param list's sessionId), which readIntentData keeps in selectedIndex.
     */
    val liveSessionId: Int
        get() = selectedIndex

    /**
     * How long a tutor waits for the stream to start publishing before the wait ends: 10 seconds.
     */
    val publishTimeoutMillis: Long = 10_000L

    /**
     * The text of the last snackbar prepared for showing.
     */
    val lastMessage: String
        get() = snackbarMessage

    /**
     * Polls counted by the switch-camera listener when it is asked to recount them.
     */
    var pollCount: Int = 0

    /**
     * The participants of the room, as the session holder keeps them.
     */
    val participants: List<RoomParticipants>
        get() = SessionHolder.getParticipants()

    fun joinSession() {
        Logger.d(TAG, "joinSession: ")
        observeJoinSession()
    }

    /**
     * A student whose hand raise was accepted joins the 100ms room to speak; the tutor's video
     * then shows in the fallback renderer instead of the HLS player.
     */
    fun joinWebRtc() {
        Logger.d(TAG, "joinWebRtc: ")
        handRaiseClicked = true
        rejoinHMSSession()
        switchToHandRaiseView()
    }

    /**
     * Shows the room's name as the session title when none came with the intent, and the
     * starting participant count.
     */
    fun loadAntRoomDetails() {
        val room = SessionHolder.getHmsSdk()?.getRoom()
        Logger.d(TAG, "loadAntRoomDetails: room: ${room?.roomId}")
        if (sessionTitle.isEmpty() || sessionTitle == "null") {
            room?.name?.let { sessionTitle = it }
        }
        binding?.layoutToolbar?.tvSessionTitle?.text = sessionTitle
        setDefaultParticipantCount()
    }

    /**
     * Plays the HLS url the join gave; nothing happens while there is none.
     */
    fun loadHlsStream() {
        val url = hlsUrl
        Logger.d(TAG, "loadHlsStream: url: $url")
        // Only students play the HLS stream; the tutor publishes it.
        if (url.isNullOrEmpty() || isTutor) return
        exoPlayerUrl = url
        initExoPlayer()
        startPlayback(url)
        if (mLiveSessionViewModel.isStreamPaused()) {
            pausePlayer()
            binding?.layoutControls?.ivResumeStream?.let { ViewUtils.show(it) }
        }
    }

    fun logBatchEvent(eventName: String, batchName: String?, batchCode: String?) {
        val properties = Bundle()
        properties.putString("batch_name", batchName)
        properties.putString("batch_code", batchCode)
        properties.putString("session_id", liveSessionId.toString())
        properties.putString("user_type", if (isTutor) "tutor" else "student")
        AnalyticsTracker.logEvent(eventName, properties, this)
    }

    fun muteLocalAudio(mute: Boolean) {
        Logger.d(TAG, "muteLocalAudio: $mute")
        SessionHolder.getHmsSdk()?.getLocalPeer()?.audioTrack?.setMute(mute)
        isAudioMuted = mute
    }

    /**
     * A created poll shows for the student; a cleared one is taken down.
     */
    fun observeLiveSessionEvent(hasPoll: Boolean) {
        if (hasPoll) {
            if (createdPollData != null) onPollStateChanged(false, this)
        } else {
            clearPollData()
        }
    }

    /**
     * An accepted hand raise brings the student on stage; the end of it sends the student back to
     * the HLS stream.
     */
    fun observeHandRaiseEvent(accepted: Boolean) {
        if (isTutor) return
        if (accepted) {
            initWebRtc()
            onMuteNotification(false)
        } else if (mLiveSessionViewModel.isStudentInWebRtc()) {
            onMuteNotification(true)
            switchStudentToHls()
        } else {
            refreshHandRaiseUi()
        }
    }

    /**
     * Accepting the participant card retries the session the card reported on.
     */
    private fun onAcceptClick(activity: LiveSessionActivity, view: View?) {
        activity.binding?.tutorBanner?.root?.gone()
        activity.initSession()
    }

    /**
     * Rejecting the participant card (a join or start that failed) leaves the session.
     */
    private fun onRejectClick(position: Int, activity: LiveSessionActivity, view: View?) {
        Logger.d(TAG, "onRejectClick: card: $position")
        activity.binding?.tutorBanner?.root?.gone()
        activity.leaveSession()
    }

    fun onAllPermissionsGranted() {
        Logger.d(TAG, "onAllPermissionsGranted: ")
        logMessages.clear()
        observeNetworkChange()
        observeInternetConnection()
    }

    /**
     * Asks for the permissions in logMessages that are not granted yet; when all are granted the
     * room starts right away.
     */
    fun requestPendingPermissions() {
        val pending = logMessages.filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (pending.isEmpty()) {
            onAllPermissionsGranted()
            initRoomAfterPermissions()
        } else {
            ActivityCompat.requestPermissions(this, pending.toTypedArray(), PERMISSION_CODE)
        }
    }

    fun onCameraTypeChanged() {
        Logger.d(TAG, "onCameraTypeChanged: $cameraType")
        refreshCameraControls()
    }

    fun onChatCountChanged(chatCount: Int) {
        updateChatBadge(this, chatCount)
    }

    /**
     * First time the class is seen started: the waiting overlays go, the start time is kept and
     * the hand-raise button comes up.
     */
    fun onClassStarted() {
        Logger.d(TAG, "onClassStarted: ")
        hideSessionOverlays()
        if (sessionStartTime == 0L) {
            sessionStartTime = System.currentTimeMillis()
        }
        refreshHandRaiseButton()
    }

    private fun onDialogConfirm(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        finish()
    }

    fun onEndLiveClassResponse(model: EndLiveClassResponseModel?) {
        LogUtils.logDebug(TAG, "onEndLiveClassResponse: ")
        disconnectingDialog?.dismiss()
        (application as ValmeraApplication).getRxBus().send(LiveClassEndedEvent(endSessionFlag))
        model?.data?.shareabilityDialog?.let {
            (application as ValmeraApplication).getRxBus().send(it)
        }
        closeSessionAfterDelay(500L)
    }

    private fun onExitRetryDialogExit(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        exitSession()
    }

    /**
     * The exit/retry dialog reports a failed join: retry joins again.
     */
    private fun onExitRetryDialogRetry(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        initSession()
    }

    private fun onLeaveRetryDialogExit(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        exitSession()
    }

    private fun onLeaveRetryDialogRetry(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        leaveRoom()
    }

    /**
     * Back online, the session is joined again; still offline, the no-internet message shows.
     */
    private fun onNetworkRetryClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        if (mLiveSessionViewModel.isNetworkAvailable()) {
            rejoinSession()
        } else {
            checkInternetConnection()
        }
    }

    private fun onNetworkCancelClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        exitSession()
    }

    /**
     * The HLS stop answered (either way): the call is finished.
     */
    fun onHlsStreamingStopped() {
        runOnUiThread {
            isCallEnding = true
            finishCall()
        }
    }

    fun onHlsUrlAvailable() {
        Logger.d(TAG, "onHlsUrlAvailable: ")
        isHlsPending = false
        binding?.waitingLayout?.root?.gone()
        binding?.llLoader?.visibility = View.GONE
    }

    fun onHmsError(error: HMSException, errorType: LiveErrorType) {
        logHmsError(error, errorType)
    }

    fun onHmsSessionMetaDataSuccess(values: HMSMetaDataValues) {
        runOnUiThread {
            applyMetaDataValues(values)
            handleMetaDataUpdate(values)
        }
    }

    fun onHmsSessionMetaDataFailure(error: HMSException) {
        Logger.e(TAG, "onHmsSessionMetaDataFailure: $error")
        onMetaDataFailure()
    }

    fun onMetaDataValuesChanged(values: HMSMetaDataValues?) {
        values?.let { onHmsMetaDataReceived(it) }
    }

    fun onNetworkStatusChanged(isAvailable: Boolean?) {
        Logger.d(TAG, "onNetworkStatusChanged: $isAvailable")
        if (isAvailable == false) {
            binding?.layoutNetworkError?.tvNetworkMessage?.text = getString(R.string.no_internet_error)
            binding?.layoutNetworkError?.root?.let { ViewUtils.show(it) }
        } else {
            hideNetworkLayout(this)
        }
    }

    /**
     * Shows the poll set by setPollData. A live poll runs its timer; a static one (shown again
     * after a rejoin) shows the results so far.
     */
    private fun onPollStateChanged(showPollStatic: Boolean, activity: LiveSessionActivity) {
        val data = activity.createdPollData ?: return
        activity.isPollRunning = true
        activity.mLiveSessionViewModel.setPollVisible(true)
        if (showPollStatic) {
            activity.populatePollOptions(activity.pollResults)
        } else {
            activity.startPollTimer((data.duration ?: 60) * 1000L)
        }
    }

    fun onPrimaryIconShown() {
        setSecondaryIconVisible(false)
    }

    /**
     * Back from the feedback screen the session is over, so the activity closes.
     */
    fun onReturnFromFeedback() {
        Logger.d(TAG, "onReturnFromFeedback: ")
        finish()
    }

    fun onRoomEnded() {
        Logger.d(TAG, "onRoomEnded: ")
        runOnUiThread {
            isEnded = true
            openEndScreenAndLeave()
        }
    }

    /**
     * openEndSessionScreen passes whoCalledMe on, which nothing else sets: it is the caller the
     * activity was opened with.
     */
    private fun openEndScreenAndLeave() {
        if (!::whoCalledMe.isInitialized) {
            whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        }
        openEndSessionScreen()
        leaveSession()
    }

    fun onRoomLeft() {
        Logger.d(TAG, "onRoomLeft: ")
        runOnUiThread {
            setRoomLeft(true)
            leaveSession()
        }
    }

    /**
     * Closes what is open on screen and stops the timers before the activity finishes.
     */
    private fun onSessionLeaving(activity: LiveSessionActivity) {
        activity.disconnectingDialog?.dismiss()
        activity.exitDialog?.dismiss()
        activity.infoDialog?.dismiss()
        activity.countDownTimer?.cancel()
        if (activity.snackbar?.isShown == true) {
            activity.snackbar?.dismiss()
        }
    }

    private fun onShowcaseNext(activity: LiveSessionActivity, view: View) {
        onShowcaseClick(activity, view)
    }

    private fun onShowcaseSkip(activity: LiveSessionActivity, view: View) {
        onHelperClick(activity, view)
    }

    /**
     * The stream url api failed: the room's own HLS url is played instead.
     */
    fun onStreamUrlError(url: String) {
        Logger.e(TAG, "onStreamUrlError: playing room url $url")
        startHlsPlayback(url)
    }

    /**
     * A student sees the tutor's video in the fallback renderer while on stage; a muted tutor
     * video shows the video-disabled layout.
     */
    fun onStudentTrackUpdate(type: HMSTrackUpdate, peer: HMSPeer, track: HMSTrack) {
        if (peer.isLocal) return
        val videoTrack = track as? HMSVideoTrack
        when (type) {
            HMSTrackUpdate.TRACK_ADDED -> {
                val renderer = binding?.wvFallBack
                if (videoTrack != null && renderer != null) videoTrack.addSink(renderer)
            }
            HMSTrackUpdate.TRACK_REMOVED -> {
                val renderer = binding?.wvFallBack
                if (videoTrack != null && renderer != null) videoTrack.removeSink(renderer)
            }
            HMSTrackUpdate.TRACK_MUTED -> {
                if (videoTrack != null) {
                    binding?.videoOffLayout?.root?.visible()
                } else {
                    showStatusMessage(getString(R.string.tutor_muted_mic))
                }
            }
            HMSTrackUpdate.TRACK_UNMUTED -> {
                if (videoTrack != null) {
                    binding?.videoOffLayout?.root?.gone()
                } else if (lastMessage == getString(R.string.tutor_muted_mic)) {
                    dismissSnackbar(this)
                }
            }
            else -> {
            }
        }
    }

    private fun onSystemUiChanged(activity: LiveSessionActivity, visibility: Int) {
        postSystemUiHide(activity, visibility)
    }

    fun onToast(message: String, iconRes: Int?) {
        showCustomToastMessage(message, iconRes)
    }

    fun onVideoDoubleTapped() {
        toggleAspectRatio()
    }

    fun onVideoSingleTapped() {
        showHideSessionControls()
    }

    /**
     * The room was left or ended from the server side: the error (if any) is logged and the
     * end-of-session screen opens.
     */
    fun openLeaveSSFragment(error: HMSException? = null) {
        Logger.d(TAG, "openLeaveSSFragment: ${error?.description}")
        error?.let { logHmsError(it, LiveErrorType.HMS_ERR_END_ROOM) }
        if (isEnded) return
        isEnded = true
        openEndScreenAndLeave()
    }

    fun pausePlayback() {
        if (::simpleExoplayer.isInitialized) {
            savePlayerState()
            simpleExoplayer.playWhenReady = false
            isPlayerPaused = true
        }
    }

    fun performCleanUp(delay: Long) {
        performCleanUp2(delay)
    }

    /**
     * The user cannot be in the room (bad token, already joined, no permission): the message
     * shows in place of the video.
     */
    fun permissionDeniedScreen(message: String) {
        Logger.d(TAG, "permissionDeniedScreen: $message")
        disconnectingDialog?.dismiss()
        hideSessionOverlays()
        binding?.llLoader?.visibility = View.GONE
        binding?.errorLayout?.root?.visible()
        binding?.tvStatus?.makeVisible()
        binding?.tvStatus?.text = message
    }

    fun postDelayedAction(action: () -> Unit, delayMillis: Long) {
        postDelayed(action, delayMillis)
    }

    fun prepareEndSession() {
        Logger.d(TAG, "prepareEndSession: ")
        setSessionEnding(true)
        stopCountDownTimer()
        showDisconnectingDialog()
    }

    fun prepareSnackbar(text: String) {
        snackbarMessage = text
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }
    }

    fun refreshCameraControls() {
        val icon = if (videoDisabled) R.drawable.ic_new_video_of else R.drawable.ic_new_video
        binding?.layoutControls?.ivCamera?.setImageDrawable(ResourcesCompat.getDrawable(resources, icon, theme))
        binding?.layoutControls?.ivSwitchCamera?.isEnabled = !videoDisabled && !cameraSwitching
    }

    fun refreshControls() {
        refreshHandRaiseButton()
        updateControlViews()
    }

    fun refreshHandRaiseUi() {
        updateHandRaiseVisibility(false)
        refreshHandRaiseButton()
    }

    fun refreshMicState() {
        val icon = if (micMuted) R.drawable.ic_new_mic_off else R.drawable.ic_new_mic
        binding?.bottomBar?.ivMic?.setImageDrawable(ResourcesCompat.getDrawable(resources, icon, theme))
    }

    fun refreshParticipantsViews() {
        onParticipantCountChanged(participants.size)
    }

    fun refreshRoomState() {
        updateSessionState()
        setParticipantsViews()
    }

    fun refreshSessionState() {
        restoreSessionUi()
    }

    /**
     * A tutor joins again with a new SDK; a student rejoins the stage only after a hand raise.
     */
    fun rejoinHmsSession() {
        if (isTutor) {
            initHmsSdk(mLiveSessionViewModel.getHmsToken())
        } else {
            rejoinHMSSession()
        }
    }

    fun rejoinSession() {
        Logger.d(TAG, "rejoinSession: ")
        isRejoining = true
        if (isTutor || mLiveSessionViewModel.isStudentInWebRtc()) {
            rejoinHmsSession()
        } else {
            reloadPlayer()
        }
    }

    fun releaseExoPlayer() {
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.playWhenReady = false
            simpleExoplayer.stop()
            simpleExoplayer.release()
            binding?.playerView?.player = null
        }
        playerReady = false
    }

    fun releaseResources() {
        Logger.d(TAG, "releaseResources: ")
        countDownTimer?.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        releaseExoPlayer()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }

    fun reloadPlayer() {
        Logger.d(TAG, "reloadPlayer: $exoPlayerUrl")
        if (exoPlayerUrl.isEmpty()) {
            loadHlsStream()
        } else {
            restartExoPlayer()
        }
    }

    fun removeStudentListeners() {
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.removeListener(this)
        }
        binding?.layoutVideoContainer?.setOnTouchListener(null)
    }

    fun resetPollState() {
        clearPollData()
        pollResults.clear()
        selectedOption = null
        isPollSubmitted = false
    }

    fun resetSessionState() {
        isRejoining = false
        reconnecting = false
        isReconnecting = false
        connectionLost = false
        retryCount = 0
    }

    /**
     * Puts the video back at its default size: the aspect ratio is recomputed and the player fits
     * inside its container.
     */
    fun resetViewLayout() {
        binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        adjustExoViewAspectRatio(0, 0)
        binding?.videoContainer?.requestLayout()
    }

    fun restoreLayout() {
        resetViewLayout()
        binding?.layoutContent?.root?.visible()
    }

    fun restoreMainView() {
        binding?.clSidePanel?.show()
        binding?.layoutToolbar?.root?.show()
        updateLayoutForFragment()
    }

    /**
     * The tutor is back in front: the mic and camera go on again as they were before onStop.
     */
    fun resumeLiveClass() {
        Logger.d(TAG, "resumeLiveClass: ")
        val localPeer = SessionHolder.getHmsSdk()?.getLocalPeer()
        if (!micMuted) localPeer?.audioTrack?.setMute(false)
        if (!videoDisabled) localPeer?.videoTrack?.setMute(false)
    }

    fun resumeLocalVideo() {
        SessionHolder.getHmsSdk()?.getLocalPeer()?.videoTrack?.setMute(false)
    }

    // ---- the room's message and error helpers its handlers call

    /** An error or state message of the room, as a red snackbar. */
    private fun String.showSnackError() =
        showSnackbar(this, Snackbar.LENGTH_LONG, LiveMessageType.NETWORK_DISCONNECTED.ordinal)

    /** A notice of the room, as the default (sky-blue) snackbar. */
    private fun String.showSnackbarMessage() = showSnackbar(this, Snackbar.LENGTH_LONG, DEFAULT_INT_VALUE)

    @JvmName("showGenericToastWithIcon")
    private fun String.showGenericToast(iconRes: Int) = showCustomToastMessage(this, iconRes)

    private fun String.showCustomToastMessage(iconRes: Int) = showCustomToastMessage(this, iconRes)

    /** Runs the block on the main thread (the handlers that call it open dialogs and screens). */
    private fun SchedulerProvider.runOnUiThreadIO(block: () -> Unit) = runOnUiThread(block)

    /** A failed call of the room's setup: logged with its source, and the generic message shown. */
    private fun showError(error: Throwable, type: ErrorEventType, message: String) {
        Logger.e(TAG, "showError: $type: $message: ${error.message}")
        ErrorLogger.logError(error)
        showToast(R.string.something_went_wrong_try_again)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSourceFactory {
        return DefaultMediaSourceFactory(this@LiveSessionActivity)
    }

    /**
     * Static entry points that take the activity explicitly and forward to its members, including
     * private ones.
     */
    companion object {
        private const val TAG = "@@LiveSessionActivity"
        private const val DEFAULT_SESSION_START_TIME: Int = -1;
        private const val UNINITIALIZE: Int = -1
        private const val STREAM_TYPE_HLS = "HLS"

        /**
         * Shares -1 with the session start default, so an unset class id is -1.
         */
        const val DEFAULT_ID = DEFAULT_SESSION_START_TIME
        /**
         * Also accepted as a message type by showSnackbar, where it gets the sky-blue banner
         * style.
         */
        const val DEFAULT_INT_VALUE = 0
        const val SINGLE_PARTICIPANT_COUNT = 1

        private const val TRAINER_FINISHED_SESSION = "Tutor ended session! Thanks for coming!"

        /**
         * Must match the request code used when the permissions were requested, or the result is
         * ignored.
         */
        const val PERMISSION_CODE = 16

        private const val POLL_SHOW: Int = 1

        const val DISPLAY_MODE_SPEAKER = 1

        @JvmStatic
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            existingSession: String? = null,
            whoCalledMe: String,
            isTrialClass: Boolean? = false,
            isAgora: Int?,
            list: String? = null,
            screenType: String? = null,
            videoType: Boolean? = true,
            micType: Boolean? = true,
            cameraType: Int? = null
        ): Intent {
            // Nullable arguments are stored as boxed values. A null one still adds its key with a
            // null value.
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra(
                    "PARAM_IS_TUTOR",
                    isTutor
                )
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_LIST", list)
                .putExtra("PARAM_SCREEN_TYPE", screenType)
                .putExtra("PARAM_VIDEO_TYPE", videoType)
                .putExtra("PARAM_MIC_TYPE", micType)
                .putExtra("PARAM_CAMERA_TYPE", cameraType)
        }

        fun showDisconnectingDialog(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.showDisconnectingDialog()
        }

        fun toggleAspectRatio(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.toggleAspectRatio()
        }

        fun updateSessionViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateSessionViews()
        }

        fun postDisposeOnUi(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.postDisposeOnUi()
        }

        fun onMetaDataFailure(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.onMetaDataFailure()
        }

        fun updateStreamViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateStreamViews()
        }

        fun disposeHlsView(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.disposeHlsView()

        }

        fun handleMetaDataUpdate(liveSessionActivity: LiveSessionActivity, metaData: HMSMetaDataValues) {
            liveSessionActivity.handleMetaDataUpdate(metaData)
        }

        fun updateStageViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateStageViews()
        }

        fun endHmsRoom(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.endHmsRoom()
        }

        fun showTutorName(liveSessionActivity: LiveSessionActivity, tutorName: String) {
            liveSessionActivity.showTutorName(tutorName)
        }

        fun resetPollState(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.resetPollState()
        }

        /**
         * The join result is applied first, so loadHlsStream runs against the updated state. The
         * HLS stream is loaded only when the response carries a non-empty hlsUrl.
         */
        fun onJoinV3Response(liveSessionActivity: LiveSessionActivity, it: JoinHmsSessionResponseV3) {
            liveSessionActivity.handleJoinHmsSessionResponse(it)
            if (ViewUtils.hasValue(it.data.hms.hlsUrl)) {
                liveSessionActivity.loadHlsStream()
            }
        }

        /**
         * Needs no activity instance. It always logs, but the stream event is sent only for a
         * non-null url.
         */
        fun onPublishStarted2(url: String?) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: $url")
            url?.let {
                SessionHolder.sendStreamEvent(false, 154, it)
            }
        }

        fun endLiveSession(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.endLiveSession()
        }

        fun stopSession(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.stopSession()
        }

        fun scheduleMicToggle(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.scheduleMicToggle()
        }

        /**
         * A null response skips both the join handling and the HLS load.
         */
        fun onJoinResponse(liveSessionActivity: LiveSessionActivity, data: JoinHMSSessionResponseModel?) {
            data?.let { liveSessionActivity.handleJoinSessionResponse(it) }
            if (data != null && ViewUtils.hasValue(data.data.hlsUrl)) {
                liveSessionActivity.loadHlsStream()
            }
        }

        fun leaveSession(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.leaveSession()
        }

        fun pausePlayer(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.pausePlayer()
        }

        fun updateControlViews(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.updateControlViews()
        }

        fun showCustomToastMessage(liveSessionActivity: LiveSessionActivity, message: String, iconResId: Int?) {
            liveSessionActivity.showCustomToastMessage(message, iconResId)
        }

        fun performCleanUp2(liveSessionActivity: LiveSessionActivity, streamId: Long) {
            liveSessionActivity.performCleanUp2(streamId)
        }

        fun getStreamName(liveSessionActivity: LiveSessionActivity): String? {
            return liveSessionActivity.streamName
        }

        fun handleLeaveAction(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handleLeaveAction()
        }

        fun onHelperClick(liveSessionActivity: LiveSessionActivity, helperView: View?) {
            // Does nothing when helper is null.
            liveSessionActivity.helper?.let { helper ->
                helper.show()
            }
        }

        fun getBitratePopupMenu2(liveSessionActivity: LiveSessionActivity): BitratePopupMenu? {
            return liveSessionActivity.bitratePopupMenu2
        }

        fun onPollCreated(
            liveSessionActivity: LiveSessionActivity,
            data: CreatedPollData,
            currentSelectedOption: OptionData
        ) {
            liveSessionActivity.submitPollOption(data, currentSelectedOption)
        }

        fun onShowcaseClick(liveSessionActivity: LiveSessionActivity, view: View) {
            // Does nothing when helper is null or when e() returns null.
            liveSessionActivity.helper?.let { it ->
                it.current?.hide()
            }
        }

        fun getCreatedPollData(liveSessionActivity: LiveSessionActivity): CreatedPollData? {
            return liveSessionActivity.createdPollData
        }

        fun toggleSnackbar(liveSessionActivity: LiveSessionActivity, shouldShowSnackbar: Boolean) {
            liveSessionActivity.toggleSnackbar(shouldShowSnackbar)
        }

        fun getSnackbarMessage(liveSessionActivity: LiveSessionActivity): String {
            return liveSessionActivity.snackbarMessage
        }

        fun handleReconnectAction(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handleReconnectAction()
        }

        fun getBitratePopupMenu(liveSessionActivity: LiveSessionActivity): BitratePopupMenu? {
            return liveSessionActivity.bitratePopupMenu
        }

        fun logAudioError(
            liveSessionActivity: LiveSessionActivity,
            exception: java.lang.Exception,
            fromEvent: Boolean
        ) {
            liveSessionActivity.logAudioError(exception, fromEvent)
        }

        fun getMainHandler(liveSessionActivity: LiveSessionActivity): Handler {
            return liveSessionActivity.mainHandler
        }

        fun reportError(
            liveSessionActivity: LiveSessionActivity,
            exception: ExoPlaybackException,
            fromEvent: Boolean
        ) {
            liveSessionActivity.reportError(exception, fromEvent)
        }

        fun getVideoTrack2(liveSessionActivity: LiveSessionActivity): HMSVideoTrack? {
            return liveSessionActivity.localVideoTrack
        }

        fun handlePlayerRelease(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handlePlayerRelease()
        }

        fun onSuccessResult(liveSessionActivity: LiveSessionActivity, result: String?) {
            // Precondition: result must be non-null, since the !! throws on null. The check is a
            // case-sensitive substring match, so any result containing "success" counts. The
            // session is stopped before the success screen is shown.
            if (result!!.contains("success")) {
                liveSessionActivity.stopSession()
                liveSessionActivity.showSuccessScreen()

            }
        }

        fun getSelectedIndex(liveSessionActivity: LiveSessionActivity): Int {
            return liveSessionActivity.selectedIndex
        }

        fun handlePlayerRestart(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.handlePlayerRestart()
        }

        fun getBinding(liveSessionActivity: LiveSessionActivity): LiveSessionBinding? {
            return liveSessionActivity.binding
        }

        fun setChatOpen(liveSessionActivity: LiveSessionActivity, newChatOpen: Boolean) {
            liveSessionActivity.chatOpen = newChatOpen
        }

        fun getLiveSessionViewModel(liveSessionActivity: LiveSessionActivity): LiveSessionViewModel? {
            return liveSessionActivity.liveSessionViewModel
        }

        fun setMicMuted(liveSessionActivity: LiveSessionActivity, newMicMuted: Boolean) {
            liveSessionActivity.micMuted = newMicMuted
        }

        /**
         * Does nothing while binding is null.
         */
        fun hideNetworkLayout(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.binding?.layoutNetworkError?.root?.let { ViewUtils.hide(it) }
        }

        fun getNoticeDialog(liveSessionActivity: LiveSessionActivity): androidx.appcompat.app.AlertDialog? {
            return liveSessionActivity.noticeDialog
        }

        fun setBitratePopupMenu2(
            liveSessionActivity: LiveSessionActivity,
            bitratePopupMenu: BitratePopupMenu?
        ) {
            liveSessionActivity.bitratePopupMenu2 = bitratePopupMenu
        }

        fun finishActivity(liveSessionActivity: LiveSessionActivity, toolbar: View?) {
            liveSessionActivity.finish()
        }

        fun getSelectedOption(liveSessionActivity: LiveSessionActivity): OptionData? {
            return liveSessionActivity.selectedOption
        }

        fun setRoleChangePending(
            liveSessionActivity: LiveSessionActivity,
            newRoleChangePending: Boolean
        ) {
            liveSessionActivity.isRoleChangePending = newRoleChangePending
        }

        fun postSystemUiHide(liveSessionActivity: LiveSessionActivity, visibility: Int) {
            // Acts only when the fullscreen bit is clear, which means the system bars have become
            // visible. For example, visibility 0 schedules the reset, while any value with
            // SYSTEM_UI_FLAG_FULLSCREEN set does nothing. After timeoutMillis the decor view's
            // flags are replaced by SYSTEM_UI_FLAG_FULLSCREEN alone, so every other flag is
            // cleared.
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                liveSessionActivity.apply {
                    runDelayed({
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    }, timeoutMillis)
                }
            }
        }

        fun onRoleClick(position: Int, liveSessionActivity: LiveSessionActivity, v: View?) {
            // Fixed position-to-action mapping: 0 joins, 1 loads the HLS stream and 2 ends the
            // session. Any other position is ignored.
            when (position) {
                0 -> {
                    liveSessionActivity.joinSession()
                }

                1 -> {
                    liveSessionActivity.loadHlsStream()
                }

                2 -> {
                    liveSessionActivity.endLiveSession()
                }

            }
        }

        fun getParamList(liveSessionActivity: LiveSessionActivity): ParamList {
            return liveSessionActivity.paramList
        }

        fun setReconnecting(liveSessionActivity: LiveSessionActivity, newReconnecting: Boolean) {
            liveSessionActivity.reconnecting = newReconnecting
        }

        fun updateChatBadge(liveSessionActivity: LiveSessionActivity, unreadCount: Int) {
            // When the chat is visible, the unread count is reset instead of showing a badge.
            // Otherwise the badge is capped for display: 42 shows "42", and 150 shows "99+".
            if (unreadCount > 0) {
                if (liveSessionActivity.getChatFragment().isVisible) {
                    SessionHolder.resetUnreadCount()
                } else {
                    liveSessionActivity.binding?.tvChatBadge?.let { ViewUtils.show(it) }
                    if (unreadCount > 99) {
                        liveSessionActivity.binding?.tvChatBadge?.text = "99+"
                    } else {
                        liveSessionActivity.binding?.tvChatBadge?.text = unreadCount.toString()
                    }
                }
            } else {
                // The count is zero or negative here, so the text is refreshed and the badge is
                // then hidden.
                if (unreadCount > 99) {
                    liveSessionActivity.binding?.tvChatBadge?.text = "99+"
                } else {
                    liveSessionActivity.binding?.tvChatBadge?.text = unreadCount.toString()
                }
                liveSessionActivity.binding?.tvChatBadge?.let { ViewUtils.hide(it) }
            }
        }

        fun getCameraType(liveSessionActivity: LiveSessionActivity): Int {
            return liveSessionActivity.cameraType
        }

        fun setClassStarted(liveSessionActivity: LiveSessionActivity, newClassStarted: Boolean) {
            liveSessionActivity.classStarted = newClassStarted
        }

        fun getPlayer(liveSessionActivity: LiveSessionActivity): SimpleExoPlayer? {
            return liveSessionActivity.player
        }

        fun setEnded(liveSessionActivity: LiveSessionActivity, newEnded: Boolean) {
            liveSessionActivity.isEnded = newEnded
        }

        fun showPausedVideoLabel(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.binding?.tvPausedVideo?.text = liveSessionActivity.resources.getText(co.valmera.app.R.string.you_paused_video)
            liveSessionActivity.binding?.tvPausedVideo?.visibility = View.VISIBLE
        }

        fun showErrorDialog(liveSessionActivity: LiveSessionActivity, errorMsg: String?) {
            // A null or empty message falls back to the generic retry text. Tutors see it in a
            // popup, and everyone else gets the full error screen.
            val finalError =
                if (errorMsg.isNullOrEmpty()) liveSessionActivity.getString(co.valmera.app.R.string.something_went_wrong_try_again) else errorMsg
            if (liveSessionActivity.isTutor) {
                liveSessionActivity.okDialog?.setMessage(finalError)
                liveSessionActivity.okDialog?.show()
            } else {
                liveSessionActivity.showErrorScreen(finalError)
            }
        }

        /**
         * Each step is skipped when binding or the network error layout is null. The layout is
         * made visible before its message and image are filled in.
         */
        fun showNetworkFailure(liveSessionActivity: LiveSessionActivity, msg: String) {
            liveSessionActivity.binding?.layoutNetworkError?.root?.let { ViewUtils.show(it) }
            liveSessionActivity.binding?.layoutNetworkError?.tvNetworkMessage?.text = msg
            liveSessionActivity.binding?.layoutNetworkError?.ivNetworkState?.let {
                com.bumptech.glide.Glide.with(liveSessionActivity)
                    .load(co.valmera.app.R.drawable.ic_network_failed_loading)
                    .circleCrop()
                    .into(it)
            }
        }

        fun getSnackbar(liveSessionActivity: LiveSessionActivity): Snackbar? {
            return liveSessionActivity.snackbar
        }

        fun setConnected(liveSessionActivity: LiveSessionActivity, CONNECTED: Boolean) {
            liveSessionActivity.isConnected = CONNECTED
        }

        fun showMicDisabledToast(liveSessionActivity: LiveSessionActivity) {
            val message: String = liveSessionActivity.getString(co.valmera.app.R.string.mic_disabled)
            liveSessionActivity.showCustomToastMessage(
                message,
                co.valmera.app.R.drawable.ic_new_microphone_toast_off
            )
        }

        /**
         * Re-runs every view initialiser in a fixed order: player, poll, chat, controls,
         * participants, stage, toolbar, network.
         */
        fun resetUiState(liveSessionActivity: LiveSessionActivity) {
            liveSessionActivity.initPlayerViews()
            liveSessionActivity.initPollViews()
            liveSessionActivity.initChatViews()
            liveSessionActivity.initControlViews()
            liveSessionActivity.initParticipantViews()
            liveSessionActivity.initStageViews()
            liveSessionActivity.initToolbarViews()
            liveSessionActivity.initNetworkViews()
        }

        fun showJoinErrorDialog(liveSessionActivity: LiveSessionActivity, errorMsg: String?) {
            // Uses the same null or empty fallback as showErrorDialog before showing the message.
            val finalError = if (errorMsg.isNullOrEmpty()) liveSessionActivity.getString(co.valmera.app.R.string.something_went_wrong_try_again) else errorMsg
            liveSessionActivity.chatSubscription?.setMessage(finalError)
            liveSessionActivity.chatSubscription?.show()
        }

        fun getTrackSelector(liveSessionActivity: LiveSessionActivity): DefaultTrackSelector? {
            return liveSessionActivity.trackSelector
        }

        fun setSnackbarMessage(liveSessionActivity: LiveSessionActivity, snackbarMessage: String) {
            liveSessionActivity.snackbarMessage = snackbarMessage
        }
    }
}
