/*
 * Runs a live class screen over an RTC video channel and an RTM messaging channel for either a
 * tutor or a student. onCreate takes the connection values from intent extras, or on a deeplink
 * fetches them through GoLiveViewModel and copies them in setupSession; setupUi then wires the
 * controls, and once permissions are granted startOrJoinSession either rejoins directly or asks
 * the view model to start the session. A "success" join status runs initSession, which starts the
 * engines, joins both channels, builds the video grids and starts an elapsed-time display. From
 * then on, RTC callbacks update stats and video grids, and LiveSessionManager's event bus drives
 * chat, hand-raise, attendee and session-end handling on the main thread. Polls and broadcast
 * toggles come in through the static pollCallback, and the companion's timer fields are shared by
 * every instance.
 */
package co.valmera.app.ui.live

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.live.ui.StudentVideoGridContainer
import co.valmera.app.ui.live.ui.VideoGridContainer
import co.valmera.app.ui.live.ui.message.MessageActivity

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.ui.antmedia.live.poll.adapter.PollOptionAdapter
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.extensions.isNotNullOrEmpty
import co.valmera.app.ui.common.utils.toBoolean
import co.valmera.app.ui.live.GoLiveViewModel
import co.valmera.app.ui.live.GoLiveViewModelFactory
import co.valmera.app.ui.live.LiveConstants
import co.valmera.app.ui.live.LiveSessionManager
import co.valmera.app.ui.live.events.AttendeeCountEvent
import co.valmera.app.ui.live.events.ChatMessageEvent
import co.valmera.app.ui.live.events.HandRaiseAcceptedEvent
import co.valmera.app.ui.live.events.HandRaiseDeclinedEvent
import co.valmera.app.ui.live.events.HandRaiseRequestEvent
import co.valmera.app.ui.live.events.HandRaisedEvent
import co.valmera.app.ui.live.events.LiveEvent
import co.valmera.app.ui.live.events.OrientationEvent
import co.valmera.app.ui.live.events.ParticipantConnectedEvent
import co.valmera.app.ui.live.events.PrivateMessageEvent
import co.valmera.app.ui.live.events.RaiseHandToggleEvent
import co.valmera.app.ui.live.events.RemoveFromStageEvent
import co.valmera.app.ui.live.events.RtmConnectionStateEvent
import co.valmera.app.ui.live.events.SessionEndedEvent
import co.valmera.app.ui.live.events.StudentListUpdatedEvent
import co.valmera.app.ui.live.events.TutorVideoStateEvent
import co.valmera.app.ui.live.events.TutorVideoToggleEvent
import co.valmera.app.ui.live.events.UserJoinedEvent
import co.valmera.app.ui.live.model.Participant
import co.valmera.app.ui.live.model.RtmEventMessage
import co.valmera.app.ui.live.model.request.CourseSessionRequest
import co.valmera.app.ui.live.stats.LocalStatsData
import co.valmera.app.ui.live.stats.RemoteStatsData
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.helpers.PackageChecker
import co.valmera.app.utils.events.LiveClassClosedEvent
import co.valmera.app.utils.rx.SchedulerProvider

import co.valmera.app.utils.storage.StorageUtils

import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoEncoderConfiguration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GoLiveActivity : AgoraBaseActivity() {

    /**
     * Filled by injectDependencies in onCreate; the view model factory below reads it, so
     * injection has to come first.
     */
    @Inject
    lateinit var dataManager: DataManager

    /**
     * Passed into GoLiveViewModelFactory and also holds the event-bus subscription made in
     * setupUi.
     */
    @Inject
    lateinit var compositeDisposable: CompositeDisposable

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    /**
     * Assigned in onCreate only after the recording check, so an early return there leaves it
     * unset; trackEvent reads it inside a try, so a back press in that state is logged rather than
     * thrown.
     */
    lateinit var goLiveViewModel: GoLiveViewModel

    /**
     * Connection values come either from direct-launch extras or from setupSession; setupUi and
     * setupSession treat a null or empty string and an id of -1 as missing and finish.
     */
    private var appId: String? = null
    private var userId: Int = -1
    private var liveSessionId: Int = -1
    private var channelName: String? = null
    private var agoraId: String? = null
    private var chatId: String? = null
    private var sessionTitle: String? = null
    /**
     * Counted in seconds against the per-second counter in updateDuration. Direct launches default
     * it to -1, which setupUi treats as already ended; a null value makes setupUi finish; the
     * value 1 selects the wall-clock timer for multiple-course sessions.
     */
    private var expectedDuration: Long? = null
    private var tutorName: String? = null
    /**
     * videoMuted also decides which link onNetworkQuality reads: downlink while muted, uplink
     * otherwise.
     */
    private var videoMuted = false
    private var micMuted = false
    /**
     * Set once the student publishes or a HandRaisedEvent arrives; it picks which raise-hand
     * dialog opens, and it controls whether the camera-flip button fades with the toolbar.
     */
    private var handRaised = false
    private var exitDialog: AlertDialog? = null
    /**
     * Built once in onCreate with an OK button that finishes; onRoomStatus and onJoinStatus only
     * swap its message before showing it.
     */
    private var errorDialog: AlertDialog? = null
    private var sessionEndedDialog: AlertDialog? = null
    private var tutorEndDialog: AlertDialog? = null
    private var isDeeplink = false
    private var isTrialClass: Boolean? = false
    private var isHostedOnWeb = false
    /**
     * Found in setupVideoGrids, so both stay null until initSession runs; calls before then do
     * nothing because of the safe calls.
     */
    private var tutorGrid: VideoGridContainer? = null
    private var studentGrid: StudentVideoGridContainer? = null
    /**
     * Read with !! in onLocalVideoStats, which is why initSession sets it before joinRtcChannel.
     */
    private var videoDimensions: VideoEncoderConfiguration.VideoDimensions? = null
    /**
     * The value "1" means the session is already running, so startOrJoinSession skips the start
     * request and goes straight to initSession.
     */
    private var existingSessionFlag: String? = null
    private var moreMenu: PopupMenu? = null
    /**
     * Only assigned when the PARAM_LIST extra is present, yet the course-type paths
     * (getLiveClassType() == 1) read paramList.entityName, so those paths need that extra.
     */
    private lateinit var paramList: ParamList
    /**
     * Passed as the stream type to setRemoteVideoStreamType for every remote user except the tutor
     * seen by a student.
     */
    private var lowQuality = AppConstants.YesNo.YES.value
    /**
     * 1 locks portrait and 2 locks landscape in setupUi; any other value leaves rotation free. It
     * is also forwarded to MessageActivity.
     */
    private var orientationMode = 0
    /**
     * Created in onCreate on the main thread, so its Handler() binds to the main looper;
     * showToolbar posts hideToolbarRunnable on it.
     */
    private var uiHandler: Handler? = null
    private var restartTimer: Timer? = null
    private var autoFocusEnabled = false
    private var hideToolbarRunnable: Runnable? = null
    /**
     * Lets showToolbar cancel a pending hide before posting a new one, so each tap restarts the
     * 2.5-second timeout.
     */
    private var toolbarShown: Boolean = false
    /**
     * The per-second counter thread from startWatchdogThread; endSession and onDestroy interrupt
     * it to end its sleep loop.
     */
    private var rtcWorkerThread: Thread? = null
    private var entityId: Int = -1
    private var entityType: String? = null
    /**
     * Only read from the intent; trackEvent leaves batch_id out while it is -1.
     */
    private var batchId: Int = -1
    private var batchCode: String? = null
    private var sessionEndedShown: Boolean = false
    /**
     * Set by the two grid layout methods and read by adjustTextShowPosition to decide which margin
     * to widen.
     */
    private var isLandscape: Boolean = false
    private var scope = MainScope()
    /**
     * Cleared when MessageActivity opens and set again when it returns RESULT_OK.
     */
    private var chatOpen = true
    /**
     * Both start at construction time, so the first throttled report comes only after the interval
     * has passed since the activity was created.
     */
    private var lastLocalStatsTime: Long = System.currentTimeMillis()
    private var lastQualityUpdateTime: Long = System.currentTimeMillis()
    private var snackbar: Snackbar? = null
    private var snackbarMessage = ""
    /**
     * Set when the tutor's video state reports 1 and cleared on the first decoded remote video; an
     * RTM reconnect re-shows the snackbar while it is true.
     */
    private var networkIssueError = false
    private var networkSpeedIcon: ImageView? = null
    private var tutorVideoEnabled = true
    /**
     * Replaced on every decoded remote video; the isInitialized checks guard cancel before the
     * first assignment.
     */
    private lateinit var floatingAnimator: ObjectAnimator
    /**
     * Both are int flags turned into booleans with toBoolean; they come from the fetched session
     * and stay 0 on direct launches.
     */
    private var textAnimationEnabled = 0
    private var logoAnimationEnabled = 0
    /**
     * The poll currently shown; hidePoll clears it unless a newer poll is waiting to replace it.
     */
    private var pollData: CreatedPollData? = null
    private var pollAdapter: PollOptionAdapter? = null
    /**
     * Starts at 1 and is seeded from LiveSessionManager in setupUi; the display subtracts one and
     * clamps at zero.
     */
    private var attendeeCount: Int = 1
    private var pollResults: ArrayList<PollResultData> = arrayListOf()
    /**
     * An option the student picked while offline; it is resubmitted when RTM reports CONNECTED and
     * the countdown is still running.
     */
    private var pendingOption: OptionData? = null
    private var pollCountdown: CountDownTimer? = null
    /**
     * Lazy, so the same Runnable instance is posted from both onPollCreated and onPollCloseClick.
     */
    private val pollRunnable by lazy {
        Runnable {
            hidePoll()
        }
    }
    /**
     * True from startCountdown until onFinish or hidePoll. While it is true,
     * BROADCAST_POLL_CREATION payloads are dropped.
     */
    private var countdownActive = false
    /**
     * Set when the countdown finishes; onPollOptionSelected then refuses new choices with a toast.
     */
    private var pollTimeOver = false
    private var watchdogHandler: Handler? = null
    private var watchdogRunnable: Runnable? = null
    /**
     * True once results are displayed, which turns the close button from collapse/expand into
     * dismiss.
     */
    private var pollShown: Boolean = false
    /**
     * Marks that a new poll arrived while the old panel was visible; hidePoll keeps pollData and
     * reopens the panel when it is set.
     */
    private var pollResetPending: Boolean = false
    /**
     * Guards against resending an answer on reconnect once the server submission was made.
     */
    private var pollAnswered: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's content out of screenshots and screen capture.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN
        )
        // Keeps the display awake for the whole class, since viewers may not touch the screen for
        // long periods.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Must precede every findViewById below.
        setContentView(R.layout.activity_go_live)

        injectDependencies()

        val brand = Build.BRAND

        // On devices whose Build.BRAND contains the listed brand, ignoring case, the
        // service-polling watchdog starts even before the recording check.
        if (brand.contains("Gionee", true))
            startWatchdog()

        // If recording is already detected, the warning is shown and nothing else is set up;
        // onResume repeats this check on every return to the screen.
        if (isRecordingStarted()) {
            showRecordingWarning()
            return
        }

        uiHandler = Handler()
        hideToolbarRunnable = Runnable {
            hideToolbar()
        }

        networkSpeedIcon = findViewById<ImageView>(R.id.image_view_network_speed)

        // The factory passes the injected collaborators; ViewModelProviders keeps the view model
        // across configuration changes, which is what lets the deeplink branch reuse an already
        // fetched session.
        goLiveViewModel = ViewModelProviders.of(
            this, GoLiveViewModelFactory(
                dataManager,
                compositeDisposable,
                schedulerProvider
            )
        ).get(GoLiveViewModel::class.java)

        errorDialog = createSessionEndDialog()

        goLiveViewModel.getSessionStatus().observe(this, Observer { onRoomStatus(it) })

        goLiveViewModel.getJoinStatus().observe(this, Observer { onJoinStatus(it) })

        goLiveViewModel.getAppSharingData().observe(this, Observer { onSharingData(it) })

        // The session-ended LiveData closes the screen two seconds later through onSessionEnded.
        goLiveViewModel.getSessionEnded().observe(this, Observer { onSessionEnded() })

        // Direct-launch extras. A deeplink built by intent() carries none of these, so they keep
        // their defaults (null or -1) until setupSession fills them.
        appId = intent.getStringExtra("EXTRA_APP_ID")
        userId = intent.getIntExtra("EXTRA_USER_ID", -1)
        channelName = intent.getStringExtra("EXTRA_CHANNEL_NAME")
        agoraId = intent.getStringExtra("EXTRA_RTC_TOKEN")
        chatId = intent.getStringExtra("EXTRA_RTM_TOKEN")
        liveSessionId = intent.getIntExtra("EXTRA_LIVE_SESSION_ID", -1)
        isTutor = intent.getBooleanExtra("EXTRA_IS_TUTOR", false)
        sessionTitle = intent.getStringExtra("EXTRA_TITLE")
        tutorName = intent.getStringExtra("EXTRA_NAME")
        // Defaults to -1L rather than null, so a direct launch without a duration reaches the
        // ended dialog in setupUi instead of finishing.
        expectedDuration = intent.getLongExtra("EXTRA_DURATION", -1L)
        existingSessionFlag = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        showVideoFlag = intent.getIntExtra("EXTRA_IS_LIVE_PRO", AppConstants.YesNo.NO.value)
        showAspectRatioFlag = intent.getIntExtra(
            "EXTRA_SHOW_ASPECT_RATIO",
            AppConstants.YesNo.YES.value
        )
        faceDetectionFlag = intent.getIntExtra(
            "EXTRA_SHOW_FACE_DETECTION",
            AppConstants.YesNo.YES.value
        )
        cameraProfileMobileFlag = intent.getStringExtra("EXTRA_CAMERA_PROFILE_MOBILE")
        lowQuality = intent.getIntExtra("EXTRA_LOW_QUALITY", AppConstants.YesNo.YES.value)
        orientationMode = intent.getIntExtra("EXTRA_ORIENTATION_MODE", 0)

        isDeeplink = intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        val sessionId = intent.getIntExtra("PARAM_SESSION_ID", -1)
        isTutor = intent.getBooleanExtra("EXTRA_IS_TUTOR", false)
        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        entityId = intent.getIntExtra("EXTRA_ENTITY_ID", -1)
        entityType = intent.getStringExtra("EXTRA_ENTITY_TYPE")
        batchCode = intent.getStringExtra("EXTRA_BATCH_CODE")
        batchId = intent.getIntExtra("EXTRA_BATCH_ID", -1)
        // ParamList arrives as a JSON string and is only parsed when present.
        if (intent.getStringExtra("PARAM_LIST") != null) {
            paramList = Gson().fromJson(
                intent.getStringExtra("PARAM_LIST"),
                ParamList::class.java
            )
        }

        if (!isTutor) {
            networkSpeedIcon?.visibility = View.GONE
        }

        // Three paths: a direct launch sets up and checks permissions at once; a deeplink with a
        // session id uses the cached or fetched session; a deeplink with id -1 starts nothing and
        // leaves an empty screen.
        if (!isDeeplink) {
            if (setupUi()) {
                checkPermissionsAndStart()
            }
        } else if (sessionId != -1) {
            // After recreation the view model may already hold the session, so it is applied
            // without fetching again.
            if (goLiveViewModel.getLiveSession().value != null) {
                setupSession(sessionId, goLiveViewModel.getLiveSession().value?.data)
            } else {
                // Type 1 uses the course endpoint keyed by paramList; other types fetch by session
                // id, role and existing-session flag.
                if (dataManager.getLiveClassType() == 1)
                    goLiveViewModel.fetchCourseSession(paramList)
                else
                    goLiveViewModel.fetchSession(sessionId, isTutor, existingSessionFlag)
                // LiveData hands its latest value to a new observer, so a fetch result that lands
                // before this line is still delivered.
                goLiveViewModel.getLiveSession().observe(this, Observer { liveSession ->
                    onLiveSessionFetched(sessionId, liveSession)
                })
            }
        }
        // Registers the static poll callback on every path, including the deeplink path that is
        // still waiting for its fetch.
        setupPollCallback()
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    /**
     * Picks up the floating text and logo flags, which only this path provides, before the common
     * setupSession.
     */
    private fun onLiveSessionFetched(sessionId: Int, liveSession: CreateLiveSessionResponseModel) {
        val data = liveSession.data
        liveSession.data?.let {
            textAnimationEnabled = it.isTextAnimationEnabled()
            logoAnimationEnabled = it.isLogoAnimationEnabled()
        }
        isHostedOnWeb = data?.isHostedOnWeb == 1

        setupSession(sessionId, data)
    }

    /**
     * Copies the fetched session into the activity's fields. Type 1 responses keep the connection
     * values in a nested agora object, take the user id from dataManager and use only the first
     * entity id; other types hold them flat. Then it validates and starts, or finishes.
     */
    private fun setupSession(sessionId: Int, liveSession: LiveSession?) {
        if (dataManager.getLiveClassType() == 1) {
            appId = liveSession?.agora?.appId
            userId = dataManager.getUserId().toInt()
            channelName = liveSession?.agora?.channelName
            agoraId = liveSession?.agora?.agoraId
            chatId = liveSession?.agora?.chatId
            liveSessionId = sessionId
            sessionTitle = liveSession?.title
            tutorName = liveSession?.tutorName
            expectedDuration = liveSession?.expectedDuration
            isHostedOnWeb = liveSession?.isHostedOnWeb == 1

            showVideoFlag = liveSession?.showVideo ?: AppConstants.YesNo.NO.value
            showAspectRatioFlag =
                liveSession?.agora?.showAspectRatio ?: AppConstants.YesNo.YES.value
            faceDetectionFlag =
                liveSession?.agora?.showFaceDetection ?: AppConstants.YesNo.YES.value
            cameraProfileMobileFlag = liveSession?.agora?.cameraProfileMobile
            lowQuality = liveSession?.agora?.lowQuality ?: AppConstants.YesNo.YES.value
            orientationMode = liveSession?.agora?.orientationMode ?: 0

            entityId = liveSession?.entityIds?.get(0)?.toInt() ?: -1
            entityType = liveSession?.entityType
            batchCode = liveSession?.batchCode
            // -1 is stored when the response has no tutor user id.
            LiveSessionManager.getInstance().setTutorUserId(liveSession?.tutorUserId ?: -1)
        } else {
            appId = liveSession?.appId
            userId = liveSession?.uid ?: -1
            channelName = liveSession?.channelName
            agoraId = liveSession?.agoraId
            chatId = liveSession?.chatId
            liveSessionId = sessionId
            sessionTitle = liveSession?.title
            tutorName = liveSession?.tutorName
            expectedDuration = liveSession?.expectedDuration
            isHostedOnWeb = liveSession?.isHostedOnWeb == 1

            showVideoFlag = liveSession?.showVideo ?: AppConstants.YesNo.NO.value
            showAspectRatioFlag = liveSession?.showAspectRatio ?: AppConstants.YesNo.YES.value
            faceDetectionFlag = liveSession?.showFaceDetection ?: AppConstants.YesNo.YES.value
            cameraProfileMobileFlag = liveSession?.cameraProfileMobile
            lowQuality = liveSession?.lowQuality ?: AppConstants.YesNo.YES.value
            orientationMode = liveSession?.orientationMode ?: 0

            entityId = liveSession?.entityId ?: -1
            entityType = liveSession?.entityType
            batchCode = liveSession?.batchCode
            LiveSessionManager.getInstance().setTutorUserId(liveSession?.tutorUserId ?: -1)
        }

        // Called before validation; a null title becomes the string "null" through toString.
        setSessionInfo()

        // Example: a response with an empty chatId fails this check and the screen finishes
        // without setting up the UI.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(agoraId) &&
            !TextUtils.isEmpty(chatId) && userId != -1 && liveSessionId != -1
        ) {
            if (setupUi()) {
                checkPermissionsAndStart()
            }
        } else {
            finish()
        }
    }

    /**
     * Runs on every decoded remote video; each call cancels the previous animator and starts a new
     * one in floatingAnimator.
     */
    private fun setupFloatingInfo() {
        // The name and display id float with the logo layout; without the text flag only the logo,
        // if enabled, is shown.
        if (textAnimationEnabled.toBoolean()) {
            findViewById<TextView>(R.id.tvUserName)?.text = dataManager.getUserName()
            findViewById<TextView>(R.id.tvUserID)?.text = dataManager.getUserDisplayId()
            findViewById<LinearLayout>(R.id.llText)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llFloatingView)?.visibility = View.VISIBLE
        }

        if (logoAnimationEnabled.toBoolean()) {
            findViewById<ImageView>(R.id.ivLogo)?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.mipmap.ic_launcher
                )
            )
            findViewById<ImageView>(R.id.ivLogo)?.visibility = View.VISIBLE
        }

        // arcTo with forceMoveTo true starts a fresh contour on a 1000 by 1000 box, sweeping 359
        // degrees from 0; View.X and View.Y follow the path's x and y, so the view's corner
        // circles within that pixel range.
        val path = Path()
        path.arcTo(0F, 0F, 1000F, 1000F, 0F, 359F, true)
        // Cancelling first stops the previous loop from running alongside the new one, since this
        // method runs again on every decoded remote video.
        if (::floatingAnimator.isInitialized) {
            floatingAnimator.cancel()
        }
        floatingAnimator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.llFloatingView), View.X, View.Y, path).apply {
            // One lap takes 30 seconds; RESTART jumps back to the start point after each lap,
            // forever, until cancelled.
            duration = 30000L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }
        floatingAnimator.start()
    }

    /**
     * When permissions are missing, the session starts later from onRequestPermissionsResult
     * instead.
     */
    private fun checkPermissionsAndStart() {
        if (hasPermissions()) {
            startOrJoinSession()
        } else {
            requestPermissions()
        }
    }

    /**
     * The list differs by storage model; see permissionList.
     */
    private fun hasPermissions() = permissionList.all { permissionGranted(it) }

    /**
     * Both toasts also finish the activity, because the class cannot run without these
     * permissions.
     */
    private fun showPermissionDeniedToast() {
        Toast.makeText(
            this,
            getString(R.string.permission_required_to_go_live),
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    private fun showPermissionSettingsToast() {
        Toast.makeText(
            this,
            getString(R.string.enable_permissions_from_settings),
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    private fun requestPermissions() {
        ActivityCompat.requestPermissions(this, permissionList.toTypedArray(), RC_PERMISSION)
    }

    /**
     * An existing session skips the start request, hides the spinner and shows the toolbar.
     * Otherwise the view model's start result comes back through onJoinStatus, which calls
     * initSession on "success".
     */
    private fun startOrJoinSession() {
        if (existingSessionFlag == "1") {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            showToolbar(uiHandler!!, hideToolbarRunnable!!)
            initSession()
        } else {
            if (dataManager.getLiveClassType() == 1)
                goLiveViewModel.startCourseSession(CourseSessionRequest(paramList.entityName, liveSessionId))
            else
                goLiveViewModel.startSession(liveSessionId)
        }
    }

    /**
     * The recording check runs on every resume, so returning from another app with capture running
     * shows the warning again.
     */
    override fun onResume() {
        super.onResume()
        if (isRecordingStarted()) {
            showRecordingWarning()
        } else {
            onPermissionGranted()
        }

        // Only students check installed packages against the block list.
        if (!isTutor) {
            loadBlockedPackages()
        }
    }

    /**
     * Reads a JSON string list stored under "packages" in the "blocked_packages" preferences. A
     * missing or empty value does nothing; a parse failure is logged to Crashlytics and otherwise
     * ignored.
     */
    private fun loadBlockedPackages() {
        val blockedPackagesListStr =
            getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null)
        if (blockedPackagesListStr.isNotNullOrEmpty()) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackages: ArrayList<String> = Gson().fromJson(blockedPackagesListStr, type)
                // A match found by PackageChecker finishes the activity through
                // BlockedPackageCallback.
                onBlockedPackagesFetched(blockedPackages)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance()
                    .log(e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184")
            }
        }
    }

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        Log.d("GO_LIVE_ACTIVITY", "User with uid " + uid + " joined channel " + channel)
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        Log.d("GO_LIVE_ACTIVITY", "User with uid " + uid + " joined")
        // Each remote join asks the manager to refresh the attendee list.
        LiveSessionManager.getInstance().refreshAttendees()
    }

    /**
     * super is not called, so Back never closes the screen directly; it opens the exit dialog,
     * which is null and silent before setupUi.
     */
    override fun onBackPressed() {
        exitDialog?.show()
        trackEvent("batch_live_class_end_click", liveSessionId, batchId)
    }

    /**
     * Cancels every source of later callbacks so none runs on the destroyed screen: the watchdog,
     * the toolbar hide, coroutines, the floating animation and the shared duration timer.
     */
    override fun onDestroy() {
        watchdogRunnable?.let {
            watchdogHandler?.removeCallbacks(it)
        }
        hideToolbarRunnable?.let {
            uiHandler?.removeCallbacks(it)
        }
        scope.cancel()
        if (::floatingAnimator.isInitialized) {
            floatingAnimator.cancel()
        }
        durationTimer?.cancel()
        // Clears the static reference so the companion no longer holds this instance after
        // destruction.
        pollCallback = null
        // Interrupting ends the counter thread through the InterruptedException raised in its
        // sleep.
        if (rtcWorkerThread?.isAlive == true) {
            rtcWorkerThread?.interrupt()
        }
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Clears the stats manager's data after the finish request, so a later session starts
        // without old per-user stats.
        getRemoteStats()?.clearAllData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // CHAT_REQUEST is the code used by openChatMessages.
            CHAT_REQUEST -> {
                when (resultCode) {
                    // Closing chat normally restores the plain chat icon, moves the hint text back
                    // and marks chat as closed.
                    Activity.RESULT_OK -> {
                        resetChatIcon()
                        showTextShowHint()
                        chatOpen = true
                    }

                    // A cancelled result ends the session on the server through the view model
                    // only; the RTC and RTM teardown in endSession is not run here.
                    Activity.RESULT_CANCELED -> {
                        if (dataManager.getLiveClassType() == 1)
                            goLiveViewModel.endCourseSession(
                                CourseSessionRequest(
                                    paramList.entityName,
                                    liveSessionId
                                )
                            )
                        else
                            goLiveViewModel.endSession(liveSessionId)
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        println(newConfig.orientation)
        when (newConfig.orientation) {
            // Every value except portrait, including undefined, puts the grids side by side.
            Configuration.ORIENTATION_UNDEFINED, Configuration.ORIENTATION_LANDSCAPE, 6 -> {
                setLandscapeLayout()
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                // Portrait stacks the tutor and student grids vertically.
                resetVideoGridLayout()
            }
        }
    }

    private fun resetVideoGridLayout() {
        isLandscape = false
        val gridView = findViewById<VideoGridContainer>(R.id.live_video_grid_layout_tutor)
        setLinearColumnLayout(gridView)

        val studentGridView =
            findViewById<StudentVideoGridContainer>(R.id.live_video_grid_layout_students)
        setLinearColumnLayout(studentGridView)
    }

    /**
     * Checks each permission in turn and stops at the first one that is not granted. One with a
     * rationale gets the denied toast; one without a rationale gets the settings toast; both
     * finish. Example: audio granted, then camera denied with a rationale, gives granted false and
     * the denied toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RC_PERMISSION -> {

                // Stays false for an empty result, as the session only starts once every permission was checked
                var granted = false
                for (perm in permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                        granted = false
                        showPermissionDeniedToast()
                        break
                    } else if (!permissionGranted(perm)) {
                        granted = false
                        showPermissionSettingsToast()
                        break
                    }
                    granted = true
                }

                if (granted) {
                    startOrJoinSession()
                }
            }
        }
    }

    /**
     * Stores quality names for the given uid and, at most every 10 seconds, updates the speed
     * icon. Stops early when no stats manager exists or stats are disabled.
     */
    override fun onNetworkQuality(
        uid: Int,
        uplinkQuality: Int,
        downlinkQuality: Int
    ) {
        val statsManager = getRemoteStats() ?: return
        if (!statsManager.isEnabled()) return
        // Tutors keep stats in the main manager and students in the student manager, so the same
        // uid lookup is routed by role.
        val localStats = if (isTutor) getRemoteStats() else getRemoteStatsStudent()
        val remoteStats = localStats?.getStatsData(uid) as LocalStatsData?

        if (remoteStats != null) {
            remoteStats.setSendQuality(localStats?.getQualityName(uplinkQuality))
            remoteStats.setRecvQuality(localStats?.getQualityName(downlinkQuality))
        }

        // Example: with the last update at t = 0, calls at 5 s and 10 s are ignored and one at
        // 10.5 s updates the icon and resets the clock.
        if (System.currentTimeMillis() - lastQualityUpdateTime > 10_000L) {
            lastQualityUpdateTime = System.currentTimeMillis()
            val quality = if (videoMuted) downlinkQuality else uplinkQuality
            // 1 shows the excellent icon, 2 the average icon, and every other value the poor icon;
            // each listed value also dismisses the network snackbar, while unlisted values leave
            // it up.
            when (quality) {
                1 -> {
                    networkSpeedIcon?.setImageResource(R.drawable.ic_excellent)
                    dismissSnackbarOnUi()
                }

                2 -> {
                    networkSpeedIcon?.setImageResource(R.drawable.ic_average)
                    dismissSnackbarOnUi()
                }
                3, 4 -> {
                    networkSpeedIcon?.setImageResource(R.drawable.ic_poor)
                    dismissSnackbarOnUi()
                }
                5, 6 -> {
                    networkSpeedIcon?.setImageResource(R.drawable.ic_poor)
                    dismissSnackbarOnUi()
                }
                else -> {
                    networkSpeedIcon?.setImageResource(R.drawable.ic_poor)
                }
            }
        }
    }

    override fun onFirstRemoteVideoDecoded(
        uid: Int,
        width: Int,
        height: Int,
        elapsed: Int
    ) {
        // Grid and animation work must run on the UI thread, so it is posted there; clearing the
        // flag stops the reconnect handler from re-showing the network snackbar.
        runOnUiThread { onRemoteVideoDecoded(uid) }
        networkIssueError = false
        dismissSnackbarOnUi()
    }

    private fun onRemoteVideoDecoded(uid: Int) {
        addRemoteUser(uid)
        // In mode 1 participants are added when their video decodes; mode 0 adds them in
        // onUserAudioStarted instead.
        if (getMode() == 1) {
            addUserToChatList(uid)
        }
        // Restarts the floating name/logo loop for each new remote video.
        setupFloatingInfo()
    }

    override fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) {
        if (stats == null) return
        // Only runs while stats are enabled; the entry for the sending uid gets delay, jitter,
        // loss and quality name.
        if (!getRemoteStats()!!.isEnabled()) return
        val remoteStats = getRemoteStats()?.getStatsData(stats.uid) as RemoteStatsData?
        remoteStats?.setNetworkDelay(stats.networkTransportDelay)
        remoteStats?.setJitterBufferDelay(stats.jitterBufferDelay)
        remoteStats?.setAudioLoss(stats.audioLossRate)
        remoteStats?.setQuality(getRemoteStats()?.getQualityName(stats.quality))
    }

    override fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats?) {
        if (stats == null) return
        if (!getRemoteStats()!!.isEnabled()) return
        // Uid 0 is the local user's entry, which receives the channel-wide send/receive figures.
        val remoteStats = getRemoteStats()?.getStatsData(0) as LocalStatsData?
        remoteStats?.setLastMileDelay(stats.lastmileDelay)
        remoteStats?.setVideoSendBitrate(stats.txVideoKBitRate)
        remoteStats?.setVideoRecvBitrate(stats.rxVideoKBitRate)
        remoteStats?.setAudioSendBitrate(stats.txAudioKBitRate)
        remoteStats?.setAudioRecvBitrate(stats.rxAudioKBitRate)
        remoteStats?.setCpuApp(stats.cpuAppUsage)
        remoteStats?.setCpuTotal(stats.cpuTotalUsage)
        remoteStats?.setSendLoss(stats.txPacketLossRate)
        remoteStats?.setRecvLoss(stats.rxPacketLossRate)
    }

    override fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats?) {
        if (stats == null) return
        val localStats = getRemoteStats()?.getStatsData(0) as LocalStatsData?
        localStats?.setWidth(videoDimensions!!.width)
        localStats?.setHeight(videoDimensions!!.height)
        localStats?.setFramerate(stats.sentFrameRate)

        // Reports the network quality at most every 30 seconds
        if (System.currentTimeMillis() - lastLocalStatsTime > 30000L) {
            lastLocalStatsTime = System.currentTimeMillis()
            val statsManager = if (isTutor) getRemoteStats() else getRemoteStatsStudent()
            val qualityStats = statsManager?.getStatsData(0) as LocalStatsData?
            if (qualityStats != null) {
                val bundle = Bundle()
                bundle.putString("send_network_quality", qualityStats.getSendQuality())
                bundle.putString("recv_network_quality", qualityStats.getRecvQuality())
                // The two quality names were stored by onNetworkQuality under uid 0.
                sendRtcEvent(channelName, userId, "rtc_network_speed", bundle)
            }
        }
    }

    override fun onError(err: Int) {
        // Only the listed codes are fatal here; each is reported with its code and then ends the
        // class through SessionEndedEvent, whose reason reads, for example, "RTC (17)" in the
        // tutor-ended dialog.
        if (err == 17 || err == 123 || err == 134 || err == 101 || err == 102 || err == 109 || err == 110) {
            val bundle = Bundle()
            bundle.putInt("error_code", err)
            sendRtcEvent(channelName, userId, "rtc_error", bundle)

            LiveSessionManager.getInstance().getEventBus().post(SessionEndedEvent("RTC (" + err + ")"))
        }
    }

    /**
     * Counts session seconds for the tutor: a background thread sleeps one second per loop and
     * posts an increment to the UI thread, so time is only changed there. It runs until endSession
     * or onDestroy interrupts it.
     */
    private fun startWatchdogThread() {
        var time = 0L
        val durationThread = Thread {
            try {
                while (true) {
                    Thread.sleep(1000L)
                    runOnUiThread {
                        time++
                        updateDuration(time)
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        rtcWorkerThread = durationThread
        durationThread.start()
    }

    /**
     * Drives the tutor's header from the elapsed seconds. Example with expectedDuration 3600: at 5
     * the name and timer appear; at 3300 the end warning shows and the toolbar stays up; at 3305
     * the timer returns; at 3600 the time-exceeded dialog opens.
     */
    private fun updateDuration(time: Long) {
        findViewById<TextView>(R.id.tvDuration).text = formatCountdown(time)
        // This check comes first, so when expectedDuration minus 300 equals 5 (a duration of 305)
        // the warning step at second 5 is skipped.
        if (time == 5L) {
            findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
            findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDuration).visibility = View.VISIBLE
            showToolbar(uiHandler!!, hideToolbarRunnable!!)
        } else if (expectedDuration != null && time == expectedDuration!! - 300L) {
            showToolbar(uiHandler!!, hideToolbarRunnable!!, false)
            findViewById<TextView>(R.id.tvTextShow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvName).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            findViewById<TextView>(R.id.tvTextShow).text = getString(R.string.live_class_end)
        } else if (expectedDuration != null && time == expectedDuration!! - 295L) {
            showToolbar(uiHandler!!, hideToolbarRunnable!!)
            findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
            findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDuration).visibility = View.VISIBLE
        } else if (expectedDuration != null && time == expectedDuration!! - 0) {
            findViewById<TextView>(R.id.tvName).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            // A failure to show the dialog is logged and the class carries on.
            try {
                showTimeExceededDialog()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
    }

    /**
     * A non-cancellable dialog whose positive button ends the session; the negative button only
     * closes it, and the counter keeps running.
     */
    private fun showTimeExceededDialog() {
        val message = getString(R.string.time_exceed_warning)
        val title = getString(R.string.live_class_ended)
        val positiveBtnText = getString(R.string.end_session)
        val confirmDialog: Dialog = ConfirmDialog(
            this, 1, R.drawable.ic_timeelapse_dialog,
            message, title, positiveBtnText, object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(which: Int) {
                    endSession()
                }

                override fun onNegativeClick(which: Int) {
                }
            }, false, ""
        )
        confirmDialog.setCancelable(false)
        if (!confirmDialog.isShowing) {
            confirmDialog.show()
        }
    }

    override fun onUserAudioStarted(uid: Int) {
        // In mode 0 students join the participant list when their audio starts, since no video is
        // decoded for them.
        if (getMode() == 0)
            addUserToChatList(uid)
    }

    override fun onUserOffline(uid: Int) {
    }

    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        runOnUiThread {
            // The spinner stays until the local camera produces its first frame.
            hideProgressBar()
        }
    }

    private fun hideProgressBar() {
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    override fun onStatusMessage(message: String?) {
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int) {
        // Grid changes must happen on the UI thread.
        runOnUiThread {
            onRemoteStateChanged(uid, state)
        }
    }

    /**
     * Every state change removes the user's video. For students, states 0 and 1 from the tutor's
     * uid are forwarded as TutorVideoStateEvent, where state 1 raises the network snackbar.
     */
    private fun onRemoteStateChanged(uid: Int, state: Int) {
        removeRemoteUser(uid)

        if ((state == 0 || state == 1) && !isTutor) {
            if (uid == LiveSessionManager.getInstance().getTutorUid()) {
                LiveSessionManager.getInstance().getEventBus().post(TutorVideoStateEvent(state))
            }
        }
    }

    /**
     * Forwards sharing data to the application-wide Rx bus; null is ignored.
     */
    private fun onSharingData(appSharingData: AppSharingData?) {
        appSharingData?.let {
            (application as ValmeraApplication).getRxBus().send(it)
        }
    }

    /**
     * Any start failure hides the spinner and shows errorDialog, whose OK finishes: the
     * not-started and unable-to-start statuses map to fixed strings, and any other status text is
     * shown as it is.
     */
    private fun onRoomStatus(status: String?) {
        Log.d("GO_LIVE_ACTIVITY", status)
        if (status!!.contentEquals(goLiveViewModel.getNotStartedStatus())) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            errorDialog?.setMessage(getString(R.string.tutor_not_started_session))
            errorDialog?.show()
        } else if (status.contentEquals(goLiveViewModel.getUnableToStartStatus())) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            errorDialog?.setMessage(getString(R.string.unable_to_start_live_session))
            errorDialog?.show()
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            errorDialog?.setMessage(status)
            errorDialog?.show()
        }
    }

    /**
     * Closes every open dialog so none is left over the closing screen, hides the video and waits
     * two seconds before closing.
     */
    private fun onSessionEnded() {
        tutorEndDialog?.dismiss()
        exitDialog?.dismiss()
        errorDialog?.dismiss()
        sessionEndedDialog?.dismiss()
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.live_video_parent_layout).visibility = View.GONE
        Handler(Looper.getMainLooper()).postDelayed({ closeLiveClass() }, 2000L)
    }

    private fun closeLiveClass() {
        (application as ValmeraApplication).getRxBus().send(LiveClassClosedEvent(isTrialClass))
        finish()
    }

    /**
     * "success" is the only status that continues into initSession; failures mirror onRoomStatus.
     */
    private fun onJoinStatus(status: String?) {
        if (status!!.contentEquals("success")) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            initSession()
        } else if (status.contentEquals(goLiveViewModel.getUnableToStartStatus())) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            errorDialog?.setMessage(getString(R.string.unable_to_start_live_session))
            errorDialog?.show()
        } else {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            errorDialog?.setMessage(status)
            errorDialog?.show()
        }
    }

    /**
     * Order matters here: the RTC engine must exist before the grids and dimensions use
     * getRtcEngine, dimensions are set before joining, and RTM is initialised before its login. An
     * empty app id finishes at once.
     */
    private fun initSession() {
        if (TextUtils.isEmpty(appId)) {
            finish()
            return
        }

        initRtcEngine(appId!!)
        LiveSessionManager.getInstance().initRtm(appId!!, userId, this)

        setupVideoGrids()
        initVideoDimensions()
        joinRtcChannel(channelName!!, agoraId!!, userId)
        setupChatClick(channelName!!, userId)
        LiveSessionManager.getInstance().loginRtm(chatId!!, userId, channelName!!, false)

        setUserName()
        setUserImage()

        // The tutor starts with the "going live" text; updateDuration swaps in the name and timer
        // after five seconds.
        if (isTutor) {
            findViewById<TextView>(R.id.tvName).text = tutorName
            findViewById<TextView>(R.id.tvTextShow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvName).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            findViewById<TextView>(R.id.tvTextShow).text = getString(R.string.going_live_now)

            // Example: a multiple-course session with expectedDuration 1 uses the wall-clock
            // durationTimer; any other duration or entity type uses the counter thread with its
            // end warnings.
            if (entityType == AppConstants.EntityType.MULTIPLE_COURSE.value.toString()) {
                if (expectedDuration == 1L) {
                    startTimeMillis = System.currentTimeMillis()
                    startDurationTimer()
                } else {
                    startWatchdogThread()
                }
            } else {
                startWatchdogThread()
            }

        } else {
            showToolbar(uiHandler!!, hideToolbarRunnable!!)
        }

        LiveSessionManager.getInstance().setRtmToken(chatId)

        // Only the tutor loads the student list and follows new joiners, feeding the shared
        // student map.
        if (isTutor) {
            goLiveViewModel.fetchStudents(entityType, entityId, batchCode)
            goLiveViewModel.getStudents().observe(this, Observer { addStudentsToMap(it) })
            goLiveViewModel.getNewStudent().observe(this, Observer { addStudent(it) })
        }
    }

    private fun setSessionInfo() =
        LiveSessionManager.getInstance().setSessionInfo(
            sessionTitle.toString(),
            OrgConfig.getOrgId(),
            liveSessionId.toString(),
            dataManager.getUserType()
        )

    private fun setUserName() {
        LiveSessionManager.getInstance().setUserName(dataManager.getUserName())
    }

    private fun setUserImage() {
        LiveSessionManager.getInstance().setUserImage(dataManager.getUserImageUrl())
    }

    private fun initVideoDimensions() {
        val videoDimensionsList = LiveConstants.getVideoDimensions()
        // The profile's dimension index selects one entry from the fixed dimension list.
        val videoProfile = getVideoConfig()!!
        videoDimensions = videoDimensionsList[videoProfile.getDimensionIndex()]
    }

    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        // Checking runs in a fresh MainScope, which is also handed to the callback, so finishing
        // happens on the main thread.
        MainScope().launch {
            PackageChecker(this@GoLiveActivity).checkBlockedPackages(
                blockedPackages,
                BlockedPackageCallback(this, this@GoLiveActivity)
            )
        }
    }

    private fun setupPollCallback() {
        // The companion's setter is private, so only this method sets the callback; callers pass a
        // code, a payload string and a flag.
        pollCallback = { code, result, isEnable ->
            handlePollCallbackCode(code, result, isEnable)
        }
    }

    private fun handlePollCallbackCode(code: Int, result: String, isEnable: Boolean) {
        // Codes 98 and 99 toggle a setting locally and broadcast it to the RTM channel as a JSON
        // RtmEventMessage with a random id and a timestamp. 185 opens a poll and 186 shows
        // results. Other codes are ignored.
        when (code) {
            BROADCAST_CHAT_ENABLE -> {
                // The local state changes even when no RTM client exists and nothing is sent.
                LiveSessionManager.getInstance().getChatState().setChatEnabled(isEnable)
                val message = RtmEventMessage()
                message.messageId = UUID.randomUUID().toString()
                message.timestamp = System.currentTimeMillis()
                val rtmClient = LiveSessionManager.getInstance().getRtmManager()?.getRtmClient()
                val rtmMessage = rtmClient?.createMessage()
                message.type = (if (isEnable) {
                    "ALLOW_CHAT_MESSAGES"
                } else {
                    "STOP_CHAT_MESSAGES"
                })
                rtmMessage?.text = (Gson().toJson(message))
                if (rtmMessage != null) {
                    LiveSessionManager.getInstance().sendChannelMessage(rtmMessage)
                }
            }

            BROADCAST_HAND_RAISE_CONTROL -> {
                LiveSessionManager.getInstance().setRaiseHandEnabled(isEnable)
                val message = RtmEventMessage()
                message.messageId = UUID.randomUUID().toString()
                message.timestamp = System.currentTimeMillis()
                val rtmClient = LiveSessionManager.getInstance().getRtmManager()?.getRtmClient()
                val rtmMessage = rtmClient?.createMessage()
                message.type = (if (isEnable) {
                    "ALLOW_RAISE_HAND"
                } else {
                    "STOP_RAISE_HAND"
                })
                rtmMessage?.text = (Gson().toJson(message))
                if (rtmMessage != null) {
                    LiveSessionManager.getInstance().sendChannelMessage(rtmMessage)
                }
            }

            BROADCAST_POLL_CREATION -> {
                // Example: a second poll arriving 20 seconds into a 60-second poll is dropped; one
                // arriving after the countdown ends is taken.
                if (countdownActive) return
                pollAnswered = false
                pollData = Gson().fromJson(result, CreatedPollData::class.java)
                // Options without text are labelled by their position: A, B, C...
                var option = 'A'
                pollData?.optionList?.forEach { optionData ->
                    if (optionData.text == "") {
                        optionData.text = option.toString()
                    }
                    // The letter advances for every option, so options "", "Yes", "" become "A",
                    // "Yes", "C".
                    option++
                }
                // Parsing stays on the caller's thread; only the view work is posted.
                runOnUiThread { onPollCreated() }
            }

            BROADCAST_POLL_RESULT -> {
                runOnUiThread { handleCallbackResult(result) }
            }
        }
    }

    private fun onPollCreated() {
        val pollLayout = findViewById<View>(R.id.includePollLayout)
        // A visible panel means an older poll is still on screen; the hide is posted with
        // pollResetPending set, so hidePoll keeps the new pollData and reopens the panel with it.
        if (pollLayout != null && pollLayout.visibility == View.VISIBLE) {
            findViewById<View>(R.id.includePollLayout).findViewById<AppCompatImageView>(R.id.close_iv)
                .setImageResource(R.drawable.ic_poll_down)
            pollResetPending = true
            findViewById<View>(R.id.includePollLayout)?.postDelayed(pollRunnable, 0L)
            pollResults = ArrayList()
        } else {
            pollResetPending = false
            findViewById<View>(R.id.includePollLayout).findViewById<AppCompatImageView>(R.id.close_iv)
                .setImageResource(R.drawable.ic_poll_down)
            showPoll()
        }
    }

    /**
     * The payload is a JSON array of results that replaces pollResults; the UI work is posted by
     * the caller.
     */
    private fun handleCallbackResult(result: String) {
        val type = object : TypeToken<ArrayList<PollResultData>>() {}.type
        pollResults = Gson().fromJson(result, type)
        updatePollResults(pollResults)
    }

    private fun updatePollResults(results: ArrayList<PollResultData>) {
        // With no results yet, one zero entry per option is added, carrying index strings from "0"
        // upwards.
        if (results.size == 0) {
            var index = 0
            pollData?.optionList?.forEach {
                results.add(PollResultData(index.toString(), 0F, 0))
                index++
            }
        }

        // Labels follow the order of optionList before sorting, so after the sort an option keeps
        // its own letter.
        var option = 'A'
        pollData?.optionList?.let { optionList ->
            optionList.forEach { optionData ->
                optionData.name = "$option."
                results.find { result -> result.index == optionData.index }?.let { result ->
                    optionData.percent = result.percent
                    optionData.selection = result.selection
                }
                option++
            }

            pollAdapter?.setSelectable(false)
            // Results are read-only and sorted by percent, highest first, with null counting as 0;
            // example: A 20 and B 50 show B first, still labelled "B.".
            pollAdapter?.submitList(optionList.sortedByDescending { it.percent ?: 0F })
            pollAdapter?.notifyDataSetChanged()
        }
        // From now on the close button dismisses the panel instead of collapsing it.
        pollShown = true
    }

    private fun sendParticipantConnected() {
        // Students announce themselves on the RTM channel with their user id so others can list
        // them.
        val eventMessage = RtmEventMessage()
        eventMessage.messageId = UUID.randomUUID().toString()
        eventMessage.timestamp = System.currentTimeMillis()
        eventMessage.type = ("PARTICIPANT_CONNECTED")
        eventMessage.userId = (dataManager.getUserId().toString())
        val rtmClient = LiveSessionManager.getInstance().getRtmManager()?.getRtmClient()
        val rtmMessage = rtmClient?.createMessage()
        rtmMessage?.text = (Gson().toJson(eventMessage))
        if (rtmMessage != null) {
            LiveSessionManager.getInstance().sendChannelMessage(rtmMessage)
        }
    }

    private fun setupVideoGrids() {
        // Beauty effects are switched off before any video is added.
        getRtcEngine()?.setBeautyEffectOptions(false, LiveConstants.getBeautyOptions())
        tutorGrid = findViewById(co.valmera.app.R.id.live_video_grid_layout_tutor)
        tutorGrid?.setIsTutorLayout(true)
        tutorGrid?.setStatsManager(getRemoteStats())
        studentGrid = findViewById(co.valmera.app.R.id.live_video_grid_layout_students)
        studentGrid?.setIsTutorLayout(false)
        studentGrid?.setStatsManager(getRemoteStatsStudent())
        // Students start muted and as audience; only the tutor publishes at once.
        if (!isTutor) {
            networkSpeedIcon?.visibility = View.GONE
            getRtcEngine()?.muteLocalAudioStream(true)
            becomeStudentAudience()
        } else {
            setupTutorVideo()
        }
    }

    /**
     * Makes the local user a broadcaster and adds its surface under uid 0. The tutor uses it at
     * start; students use it when their raised hand is accepted, showing their camera only in mode
     * 1 and publishing audio only otherwise.
     */
    private fun setupTutorVideo() {
        getRtcEngine()?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        val surface = createVideoSurface(0, true)
        if (isTutor) {
            tutorGrid?.addUserVideo(0, surface, true)
        } else {
            if (getMode() == 1) {
                studentGrid?.visibility = View.VISIBLE
                studentGrid?.addUserVideo(0, surface, true)
                findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.live_btn_mute_video).setImageResource(
                    R.drawable.ic_unmute_video
                )
            } else {
                studentGrid?.visibility = View.GONE
                getRtcEngine()?.enableLocalVideo(false)
                getRtcEngine()?.enableAudio()
            }

            // The accepted student is now on stage, so the hand icon shows raised and the mic
            // control appears.
            handRaised = true
            findViewById<ImageView>(R.id.live_btn_raise_hand).setImageResource(R.drawable.ic_hand_raised)
            findViewById<ImageView>(R.id.live_btn_mute_audio).setImageResource(R.drawable.ic_unmute_live_audio)
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.VISIBLE
        }
    }

    /**
     * Called on the main thread through the event-bus subscription made in setupUi; null events
     * are ignored.
     */
    private fun handleEvent(event: LiveEvent?) {
        if (event == null) {
            return
        }

        when (event) {
            is TutorVideoStateEvent -> {
                if (!isTutor) {
                    // State 1 raises the network snackbar and remembers it for reconnects; any
                    // other state stops the floating animation.
                    if (event.state == 1) {
                        val message = getString(R.string.network_issue_tutor_end_error)
                        showSnackbar(R.color.colorDarkGray, message)
                        networkIssueError = true
                    } else if (::floatingAnimator.isInitialized) {
                        floatingAnimator.cancel()
                    }
                }
            }
            is ParticipantConnectedEvent -> {
                Log.e("GO_LIVE_ACTIVITY", " OnParticipantConnected")
                LiveSessionManager.getInstance().notifyParticipantConnected(dataManager.getUserId().toString())
            }
            is RtmConnectionStateEvent -> {
                // Only the "CONNECTED" state is handled. After a 3-second delay, students
                // broadcast their arrival while the tutor notifies the manager directly.
                if (event.state == "CONNECTED") {
                    Log.i("GO_LIVE_ACTIVITY", " sendParticipantConnectedEvent")
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(3000L)
                        if (!isTutor) {
                            sendParticipantConnected()
                        } else {
                            LiveSessionManager.getInstance()
                                .notifyParticipantConnected(dataManager.getUserId().toString())
                        }
                    }

                    // An answer picked while offline is sent now if the poll is still running and
                    // unanswered; otherwise any pending answer is dropped.
                    if (countdownActive && !pollAnswered) {
                        val poll = pollData
                        if (poll != null) {
                            val option = pendingOption
                            if (option != null) {
                                submitPollAnswer(poll, option)
                            }
                        }
                    } else {
                        pendingOption = null
                    }

                    // Restores the snackbar state that fits the current network flag after
                    // reconnecting.
                    if (networkIssueError) {
                        val message = getString(R.string.network_issue_tutor_end_error)
                        showSnackbar(R.color.colorDarkGray, message)
                    } else {
                        dismissSnackbarOnUi()
                    }
                }
            }
            is ChatMessageEvent -> {
                // Any channel or private message switches to the chat icon with the dot.
                setChatIcon()
            }
            is PrivateMessageEvent -> {
                setChatIcon()
            }
            is OrientationEvent -> {
                onScreenOrientationEvent()
            }
            is SessionEndedEvent -> {
                dismissSnackbarOnUi()
                showEndedByTutor(event.reason)
            }
            is AttendeeCountEvent -> {
                attendeeCount = event.count
                updateAttendeeCount()
            }
            is HandRaiseAcceptedEvent -> {
                // Only students react to acceptance, by starting to publish.
                if (!isTutor) {
                    setupTutorVideo()
                }
            }
            is HandRaiseRequestEvent -> {
                // Only requests with content restart the 2-second debounce; three requests within
                // two seconds produce one snackbar.
                if (event.invitation != null && !event.invitation?.content.isNullOrEmpty()) {
                    restartRaiseHandTimer()
                }
            }
            is HandRaiseDeclinedEvent -> {
                handRaised = false
                runOnUiThread { setRaiseHandIconYellow() }
            }
            is RemoveFromStageEvent -> {
                // Only the student whose id matches is sent back to the audience.
                if (event.userId == userId.toString()) {
                    becomeStudentAudience()
                }
            }
            is HandRaisedEvent -> {
                handRaised = true
                findViewById<ImageView>(R.id.live_btn_raise_hand).setImageResource(R.drawable.ic_hand_raised)
            }
            is UserJoinedEvent -> {
                // Metadata is fetched for every joiner except this user; the result reaches the
                // student map through the getNewStudent observer.
                event.uid?.let {
                    if (it != userId) {
                        goLiveViewModel.fetchStudentMeta(it)
                    }
                }
            }
            is TutorVideoToggleEvent -> {
                if (!isTutor) {
                    tutorVideoEnabled = event.isEnabled
                }
            }
            is RaiseHandToggleEvent -> {
                if (!isTutor) {
                    LiveSessionManager.getInstance().setRaiseHandEnabled(event.isEnabled)
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun onScreenOrientationEvent() {
    }

    /**
     * Applies the role-specific controls and wires every button and the event bus. finish() does
     * not stop this method, so the rest still runs after a failed check, and every path returns
     * true.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun setupUi(): Boolean {

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channelName) ||
            TextUtils.isEmpty(agoraId) || TextUtils.isEmpty(chatId) ||
            userId == -1 || liveSessionId == -1
        ) {
            finish()
        }

        // A null duration finishes; zero or less opens the ended dialog, whose OK runs endSession.
        if (expectedDuration != null) {
            if (expectedDuration!! <= 0) {
                showSessionEndedDialog()
            }
        } else {
            finish()
        }

        when (orientationMode) {
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Seeds the count from the manager so the display is right before the first
        // AttendeeCountEvent.
        attendeeCount = LiveSessionManager.getInstance().getAttendeeCount()
        LiveSessionManager.getInstance().setIsTutor(isTutor)

        findViewById<TextView>(R.id.tvHeading).text = sessionTitle

        // The exit dialog's text depends on the role, but OK always runs endSession.
        val endMessage = if (isTutor) getString(R.string.tutor_exit_message) else getString(R.string.student_exit_message)
        exitDialog = createExitDialog(endMessage)

        (application as ValmeraApplication).liveSessionId = liveSessionId

        // Students get only raise-hand and, if allowed, the aspect-ratio control; the tutor gets
        // mic, camera and the more menu.
        if (!isTutor) {
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.GONE
            findViewById<ImageView>(R.id.ivMore).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_raise_hand).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
            findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
            findViewById<TextView>(R.id.tvName).visibility = View.GONE

            if (showAspectRatioFlag.toBoolean())
                findViewById<ImageView>(R.id.ivAspectRatio).visibility = View.VISIBLE
            else
                findViewById<ImageView>(R.id.ivAspectRatio).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMore).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_raise_hand).visibility = View.GONE
            findViewById<ImageView>(R.id.ivAspectRatio).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.live_btn_end_session).setOnClickListener {
            endSessionClick()
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            backClick()
        }

        // Both dialogs are built once here and reused for every tap.
        val startRaiseHand = createRaiseHandDialog(getString(R.string.raise_hand_sure), true, userId)
        val stopRaiseHand = createRaiseHandDialog(getString(R.string.raise_hand_stop), false, userId)

        findViewById<ImageView>(R.id.live_btn_raise_hand).setOnClickListener {
            Log.e("GO_LIVE_ACTIVITY", " live_btn_raise_hand click")
            // The tutor can disable hand raising, and a request also needs the RTM connection
            // state to be "CONNECTED"; handRaised picks the lower or raise dialog, and isShowing
            // prevents stacking.
            if (LiveSessionManager.getInstance().isRaiseHandEnabled()) {
                showToolbar(uiHandler, hideToolbarRunnable)
                if (LiveSessionManager.getInstance().getConnectionState().contentEquals("CONNECTED")) {
                    if (handRaised) {
                        if (!stopRaiseHand.isShowing) {
                            stopRaiseHand.show()
                        }
                    } else {
                        if (!startRaiseHand.isShowing) {
                            startRaiseHand.show()
                        }
                    }
                } else {
                    showSnackbarToast(getString(R.string.poor_network_connection))
                }
            } else {
                val msg = resources.getString(R.string.tutor_disabled_raise_hand)
                showSnackbarToast(msg)
            }
        }

        findViewById<ImageView>(R.id.live_btn_mute_audio).setOnClickListener {
            showToolbar(uiHandler, hideToolbarRunnable)
            // The flag flips first, so the toast, the icon and the engine call all follow the new
            // state.
            micMuted = !micMuted
            if (micMuted) {
                showToastMessage(R.string.mic_disabled)
                findViewById<ImageView>(R.id.live_btn_mute_audio).setImageResource(R.drawable.ic_mute_live_audio)
            } else {
                showToastMessage(R.string.mic_enabled)
                findViewById<ImageView>(R.id.live_btn_mute_audio).setImageResource(R.drawable.ic_unmute_live_audio)
            }
            getRtcEngine()?.muteLocalAudioStream(micMuted)
        }

        findViewById<ImageView>(R.id.live_btn_mute_video).setOnClickListener {
            showToolbar(uiHandler, hideToolbarRunnable)
            // Pausing video also switches onNetworkQuality to the downlink figure.
            videoMuted = !videoMuted
            if (videoMuted) {
                showToastMessage(R.string.video_paused)
                findViewById<ImageView>(R.id.live_btn_mute_video).setImageResource(R.drawable.ic_mute_video)
            } else {
                showToastMessage(R.string.video_resumed)
                findViewById<ImageView>(R.id.live_btn_mute_video).setImageResource(R.drawable.ic_unmute_video)
            }
            getRtcEngine()?.muteLocalVideoStream(videoMuted)
        }

        // The menu is built once; its items are changed in place later.
        val moreIcon = findViewById<ImageView>(R.id.ivMore)
        showMoreMenu(moreIcon)
        moreIcon.setOnClickListener {
            moreMenu?.show()
        }

        findViewById<ImageView>(R.id.ivAspectRatio).setOnClickListener {
            toggleAspectRatio()
        }

        // Face-mode autofocus starts off, matching autoFocusEnabled.
        getRtcEngine()?.setCameraAutoFocusFaceModeEnabled(false)
        // Applying the toggle once at setup moves the render mode off its stored value and sets
        // the matching icon.
        toggleAspectRatio()

        findViewById<ImageView>(R.id.ivStudentCameraFlip).setOnClickListener {
            showToolbar(uiHandler, hideToolbarRunnable)
            getRtcEngine()?.switchCamera()
        }

        // Events are delivered on the main thread; an error is printed and, as in RxJava, ends the
        // subscription. The disposable lives in compositeDisposable.
        compositeDisposable.add(
            LiveSessionManager.getInstance().getEventBus().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    handleEvent(event)
                }, {
                    it.printStackTrace()
                })
        )

        // Taps on the video area or the control bar bring the toolbar back.
        findViewById<RelativeLayout>(R.id.rlMain).setOnClickListener {
            showToolbar(uiHandler, hideToolbarRunnable)
        }

        findViewById<LinearLayout>(R.id.bottom_container).setOnClickListener {
            showToolbar(uiHandler, hideToolbarRunnable)
        }
        return true
    }

    /**
     * The channel name is passed on as the chat target.
     */
    private fun setupChatClick(token: String, userId: Int) {
        findViewById<ImageView>(R.id.ivChat).setOnClickListener {
            showToolbar(uiHandler, hideToolbarRunnable)
            adjustTextShowPosition()
            resetChatIcon()
            openChatMessages(token, userId)
        }
    }

    /**
     * Built fresh on each call and not cancellable; OK ends the session. An exception from show is
     * printed.
     */
    fun showSessionEndedDialog() {
        sessionEndedDialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.live_class_has_been_ended))
            .setPositiveButton(getString(R.string.okay)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                endSession()
            }
            .setCancelable(false)
            .create()

        try {
            if (!sessionEndedDialog!!.isShowing) {
                sessionEndedDialog?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * batch_id and tutor_id are added only when they are not -1; any failure is logged instead of
     * thrown.
     */
    private fun trackEvent(eventName: String, liveSessionId: Int, batchId: Int) {
        try {
            val props: HashMap<String, Any> = HashMap()
            props["screen_name"] = "live_class_screen"
            props["session_id"] = liveSessionId
            if (batchId != -1)
                props["batch_id"] = batchId
            if (goLiveViewModel.getDataManager().getTutorId() != -1) {
                props["tutor_id"] = goLiveViewModel.getDataManager().getTutorId()
            }
            AnalyticsTracker.trackEvent(eventName, props, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Teardown order: flag the shared timer to stop, detach the event handler before leaving so no
     * callbacks follow, leave and destroy the engine, leave then log out of RTM, then ask the
     * server to end. The result returns through getSessionEnded to onSessionEnded. reason only
     * reaches the non-course call.
     */
    fun endSession(reason: Int? = null) {
        sessionEnding = true
        removeRtcEventHandler(this)
        getRtcEngine()?.leaveChannel()
        RtcEngine.destroy()
        LiveSessionManager.getInstance().leaveRtmChannel()
        LiveSessionManager.getInstance().logoutRtm()
        setLeftChannel(true)

        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE

        (application as ValmeraApplication).liveSessionId = -1

        if (dataManager.getLiveClassType() == 1)
            goLiveViewModel.endCourseSession(CourseSessionRequest(paramList.entityName, liveSessionId))
        else
            goLiveViewModel.endSession(liveSessionId, reason)

        if (rtcWorkerThread?.isAlive == true) {
            rtcWorkerThread?.interrupt()
        }
    }

    /**
     * Margins are given in dp and converted with the screen density: 20 dp at density 2.0 becomes
     * 40 px. Views without margin params are left as they are.
     */
    private fun setTextShowMargins(view: View, left: Float, top: Float, right: Float, bottom: Float) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val leftPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, resources.displayMetrics)
            val rightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, resources.displayMetrics)
            val bottomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, resources.displayMetrics)
            val topPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, resources.displayMetrics)
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(leftPx.toInt(), topPx.toInt(), rightPx.toInt(), bottomPx.toInt())
            view.requestLayout()
        }
    }

    /**
     * A student sees the tutor's uid in the tutor grid; every other uid is requested at the
     * lowQuality stream type and appears in the student grid only in mode 1.
     */
    private fun addRemoteUser(uid: Int) {
        val surface = createVideoSurface(uid, false)
        if (!isTutor && uid == LiveSessionManager.getInstance().getTutorUid()) {
            setRemoteVideoType(uid, false)
            tutorGrid?.addUserVideo(uid, surface, false)
        } else {
            getRtcEngine()?.setRemoteVideoStreamType(uid, lowQuality)
            if (getMode() == 1) {
                studentGrid?.visibility = View.VISIBLE
                studentGrid?.addUserVideo(uid, surface, false)
            } else {
                studentGrid?.visibility = View.GONE
            }
        }
    }

    /**
     * The tutor also drops that uid from the participant list before the video is removed.
     */
    private fun removeRemoteUser(uid: Int) {
        "User id remove remote user $uid".also { println(it) }

        if (isTutor) {
            LiveSessionManager.getInstance().getParticipants()
                .firstOrNull { it.userId == uid.toString() }
                ?.let {
                    LiveSessionManager.getInstance().getParticipants().remove(it)
                }
        }

        removeVideoSurface(uid, false)
        if (!isTutor && uid == LiveSessionManager.getInstance().getTutorUid()) {
            tutorGrid?.removeUserVideo(uid, false)
        } else {
            if (getMode() == 1) {
                studentGrid?.removeUserVideo(uid, false)
            } else {
                studentGrid?.visibility = View.GONE
            }
        }
    }

    /**
     * Wall-clock timer for multiple-course sessions, held in the companion. It ticks every second
     * from 0, cancels itself once sessionEnding is set, and otherwise updates the header; calling
     * showToolbar each second keeps resetting the 2.5-second hide, so the toolbar stays up.
     */
    private fun startDurationTimer() {
        sessionEnding = false
        durationTimer = Timer()
        durationTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (sessionEnding) {
                    durationTimer?.cancel()
                    durationTimer?.purge()
                } else {
                    runOnUiThread {
                        val elapsedTime = formatElapsedTime()
                        findViewById<TextView>(R.id.tvDuration).text = elapsedTime
                        findViewById<TextView>(R.id.tvTextShow).visibility = View.GONE
                        findViewById<TextView>(R.id.tvDuration).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
                        showToolbar(uiHandler, hideToolbarRunnable)
                    }
                }
            }
        }, 0, 1000) // Update every second
    }

    /**
     * Formats the time since startTimeMillis. Example: 3,725,000 ms gives hours 1, a remainder of
     * 125,000 and so minutes 2 and seconds 5, returned as "01 : 02: 05".
     */
    private fun formatElapsedTime(): String {
        val elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis
        val hours = (elapsedTimeMillis / 3600000).toInt()
        // A value of 100 hours or more has a three-digit hour and yields an empty string.
        if (hours.toString().length > 2) {
            return ""
        }
        val remainingMillis = elapsedTimeMillis - 3600000 * hours
        val minutes = remainingMillis.toInt() / 60000
        val seconds = (remainingMillis - 60000 * minutes).toInt() / 1000

        // Pads single digits with a leading zero
        val sdf = DecimalFormat("00")

        var sec = seconds.toString()
        var min = minutes.toString()
        var hrs = hours.toString()

        if (seconds.toString().length == 1) {
            sec = sdf.format(seconds)
        }

        if (minutes.toString().length == 1) {
            min = sdf.format(minutes)
        }

        if (hours.toString().length == 1) {
            hrs = sdf.format(hours)
        }

        return "$hrs : $min: $sec"
    }

    /**
     * Example: 3725 seconds gives seconds 5, totalMinutes 62, minutes 2 and hours 1, formatted as
     * "01:02:05".
     */
    private fun formatCountdown(time: Long): String {
        val seconds = time % 60
        val totalMinutes = time / 60
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Fades both bars in over 500 ms. With autoHide, the hide is scheduled 2.5 s later; passing
     * false keeps the toolbar up until a later call schedules one. The camera-flip button appears
     * only for a raised hand in mode 1.
     */
    private fun showToolbar(handler: Handler?, runnable: Runnable?, autoHide: Boolean = true) {
        if (toolbarShown && runnable != null && handler != null) {
            handler.removeCallbacks(runnable)
        }
        toolbarShown = true
        findViewById<RelativeLayout>(R.id.llToolbar).animate().alpha(1.0f).setDuration(500L)
        findViewById<LinearLayout>(R.id.bottom_container).animate().alpha(1.0f).setDuration(500L)
        findViewById<LinearLayout>(R.id.bottom_container).visibility = View.VISIBLE
        if (handRaised && getMode() == 1) {
            findViewById<ImageView>(R.id.ivStudentCameraFlip).animate().alpha(1.0f).setDuration(500L)
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.VISIBLE
        }
        if (autoHide && runnable != null && handler != null) {
            handler.postDelayed(runnable, 2500L)
        }
    }

    /**
     * The bottom bar becomes INVISIBLE rather than GONE, so it keeps its space; an open more menu
     * is closed with it.
     */
    private fun hideToolbar() {
        toolbarShown = false
        findViewById<RelativeLayout>(R.id.llToolbar).animate().alpha(0f).setDuration(500)
        findViewById<LinearLayout>(R.id.bottom_container).animate().alpha(0f).setDuration(500)
        moreMenu?.dismiss()
        findViewById<LinearLayout>(R.id.bottom_container).visibility = View.INVISIBLE
        if (handRaised) {
            findViewById<ImageView>(R.id.ivStudentCameraFlip).animate().alpha(0f).setDuration(500)
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
        }
    }

    /**
     * Item ids 0 (autofocus) and 1 (rotate) are always added; 2 (face detection) only for a tutor
     * with the flag set. Each title is an icon span followed by text.
     */
    private fun showMoreMenu(moreIcon: View) {
        moreMenu = PopupMenu(this, moreIcon)
        moreMenu?.setOnMenuItemClickListener { item ->
            onMoreMenuItemClick(item)
        }
        moreMenu?.menu?.add(0, 0, 0,
            ContextCompat.getDrawable(this, R.drawable.ic_turn_on_focus)?.let {
                createMenuTitle(it, getString(R.string.turn_on_auto_focus))
            }
        )
        moreMenu?.menu?.add(0, 1, 0,
            ContextCompat.getDrawable(this, R.drawable.ic_rotate)?.let {
                createMenuTitle(it, getString(R.string.rotate_camera))
            }
        )

        if (faceDetectionFlag.toBoolean() && isTutor) {
            moreMenu?.menu?.add(0, 2, 0,
                ContextCompat.getDrawable(this, R.drawable.ic_face_detection)?.let {
                    createMenuTitle(it, getString(R.string.turn_on_face_detection))
                }
            )
        }
    }

    private fun onMoreMenuItemClick(item: MenuItem): Boolean {
        moreMenu?.dismiss()
        // moreMenu is set in setupUi before this listener can fire.
        return handlePopupItem(item, moreMenu!!)
    }

    private fun handlePopupItem(item: MenuItem, menu: PopupMenu): Boolean {
        return when (item.itemId) {
            0 -> {
                showToolbar(uiHandler, hideToolbarRunnable)
                if (autoFocusEnabled) {
                    disableAutoFocus(menu)
                } else {
                    enableAutoFocus(menu)
                }
                true
            }
            1 -> {
                showToolbar(uiHandler, hideToolbarRunnable)
                getRtcEngine()?.switchCamera()
                true
            }
            2 -> {
                val enabled = getFaceDetectionEnabled()
                // The menu title flips only when the engine call returns 0.
                if (getRtcEngine()?.enableFaceDetection(!enabled) == 0) {
                    toggleFaceDetection(menu)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Flips the stored render flag between 1 and 2 and keeps the new value only when the engine
     * accepts it. Example: stored 1 requests 2; on success the fit icon shows, and on failure the
     * stored 1 keeps the fill icon.
     */
    private fun toggleAspectRatio() {
        val aspectRatioFlag = getAspectRatioFlag()
        val currAspectRatioFlag = if (aspectRatioFlag == 1) 2 else 1
        if (getRtcEngine()?.setRemoteRenderMode(getRenderUid(), currAspectRatioFlag, getMirrorMode()) == 0) {
            setAspectRatioFlag(currAspectRatioFlag)
        }
        if (getAspectRatioFlag() == 2) {
            findViewById<ImageView>(R.id.ivAspectRatio).setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_fit_ratio, this))
        } else {
            findViewById<ImageView>(R.id.ivAspectRatio).setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_fill_ratio, this))
        }
    }

    /**
     * Both autofocus methods change nothing but the snackbar when the camera does not support
     * face-mode focus.
     */
    private fun disableAutoFocus(menu: PopupMenu) {
        if (getRtcEngine()?.isCameraAutoFocusFaceModeSupported ?: false) {
            autoFocusEnabled = false
            showSnackbarToast(getString(R.string.auto_focus_disabled))
            getRtcEngine()?.setCameraAutoFocusFaceModeEnabled(false)
            // getItem(0) is by position, which is the autofocus item because it is added first.
            menu.menu.getItem(0).title = ContextCompat.getDrawable(this, R.drawable.ic_turn_on_focus)?.let {
                createMenuTitle(it, getString(R.string.turn_on_auto_focus))
            }
        } else {
            showSnackbarToast(getString(R.string.camera_do_not_support_this_feature))
        }
    }

    private fun enableAutoFocus(menu: PopupMenu) {
        if (getRtcEngine()?.isCameraAutoFocusFaceModeSupported ?: false) {
            autoFocusEnabled = true
            showSnackbarToast(getString(R.string.auto_focus_enabled))

            getRtcEngine()?.setCameraAutoFocusFaceModeEnabled(true)
            menu.menu.getItem(0).title = ContextCompat.getDrawable(this, R.drawable.ic_turn_off_focus)?.let {
                createMenuTitle(it, getString(R.string.turn_off_auto_focus))
            }
        } else {
            showSnackbarToast(getString(R.string.camera_do_not_support_this_feature))
        }
    }

    private fun toggleFaceDetection(popupMenu: PopupMenu) {
        setFaceDetectionEnabled(!getFaceDetectionEnabled())
        val title = if (getFaceDetectionEnabled()) {
            getString(R.string.turn_off_face_detection)
        } else {
            getString(R.string.turn_on_face_detection)
        }
        // getItem(2) is by position; it is the face-detection item only because that item is added
        // third, after ids 0 and 1.
        popupMenu.menu.getItem(2).title = ContextCompat.getDrawable(this, R.drawable.ic_face_detection)?.let {
            createMenuTitle(it, title)
        }
    }

    /**
     * An ImageSpan needs drawable bounds, so they are set to the intrinsic size. The span covers
     * the first of three leading spaces: "Rotate" becomes an icon, two spaces, then "Rotate".
     */
    private fun createMenuTitle(drawable: Drawable, text: String): CharSequence {
        drawable.setBounds(
            0, 0, drawable.intrinsicWidth,
            drawable.intrinsicHeight
        )
        val builder = SpannableString("   $text")
        val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
        builder.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Not cancellable, so only the two buttons close it; OK dismisses and then runs endSession.
     */
    private fun createExitDialog(message: String): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                endSession()
            }
            .setNegativeButton(getString(R.string.cancel_caps)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .create()
    }

    /**
     * No message here; callers set one before each show.
     */
    private fun createSessionEndDialog(): AlertDialog {
        return AlertDialog.Builder(this).setPositiveButton(
            getString(R.string.ok)
        ) { _, _ ->
            finish()
        }.setCancelable(false).create()
    }

    /**
     * Raising asks the manager to raise the hand; lowering goes through becomeStudentAudience,
     * which also stops publishing and lowers the hand.
     */
    private fun createRaiseHandDialog(message: String, raise: Boolean, userId: Int): AlertDialog {
        return AlertDialog.Builder(this).setMessage(message).setPositiveButton(
            getString(R.string.ok)
        ) { dialogInterface, _ ->
            dialogInterface.dismiss()
            if (raise)
                LiveSessionManager.getInstance().raiseHand()
            else
                becomeStudentAudience()
        }.setNegativeButton(getString(R.string.cancel_caps)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }.setCancelable(false).create()
    }

    /**
     * The reason, when present, is appended in parentheses. The dialog is built on the first call
     * only, so later calls show the first message again.
     */
    private fun showEndedByTutor(error: String?) {
        if (sessionEndedShown) return
        var message = getString(R.string.live_session_ended_by_tutor)
        if (!TextUtils.isEmpty(error)) {
            message = "$message ($error)"
        }

        if (tutorEndDialog == null) {
            tutorEndDialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.okay)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    endSession()
                }
                .setCancelable(false)
                .create()
        }

        if (tutorEndDialog != null && !tutorEndDialog!!.isShowing) {
            tutorEndDialog?.show()
        }
    }

    // Periodically checks for screen recording services while the session is open
    private fun startWatchdog() {
        watchdogHandler = Handler()
        watchdogRunnable = object : Runnable {
            override fun run() {
                try {
                    checkRecordingServices()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Rescheduling in finally keeps the 20-second loop alive even when a check
                    // throws; only onDestroy's removeCallbacks stops it.
                    watchdogHandler?.postDelayed(this, WATCHDOG_INTERVAL)
                }
            }
        }
        watchdogRunnable?.let {
            watchdogHandler?.post(it)
        }
    }

    /**
     * Looks at up to 64 running services and matches a case-sensitive "record" in the class name;
     * every match shows a toast and requests finish.
     */
    private fun checkRecordingServices() {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningServices = activityManager.getRunningServices(64)
        for (idx in 0 until runningServices.size) {
            val className = runningServices[idx].service.className
            if (className.contains("record")) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.kindly_avoid_recording_video_to_continue_watching),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Debounces incoming raise-hand requests: each call cancels the pending timer and starts a new
     * 2-second one that shows a single snackbar and then cancels itself.
     */
    private fun restartRaiseHandTimer() {
        Log.d("GO_LIVE_ACTIVITY", "Restarting timer")
        restartTimer?.cancel()
        restartTimer = Timer()
        restartTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    showSnackbarToast(getString(R.string.new_raise_hand_request))
                }
                restartTimer?.cancel()
                restartTimer?.purge()
            }
        }, 2000)
    }

    /**
     * Puts the hint text back at its default margins after chat closes.
     */
    private fun showTextShowHint() {
        val tvTextShow = findViewById<TextView>(R.id.tvTextShow)
        setTextShowMargins(tvTextShow, 20f, 10f, 20f, 100f)
    }

    private fun setLandscapeLayout() {
        isLandscape = true
        val gridView = findViewById<VideoGridContainer>(R.id.live_video_grid_layout_tutor)
        setLinearRowLayout(gridView)

        val studentGridView =
            findViewById<StudentVideoGridContainer>(R.id.live_video_grid_layout_students)
        setLinearRowLayout(studentGridView)
    }

    /**
     * Before chat opens, the hint text is pushed clear of half the screen. Example: in landscape
     * at 800 dp wide the right margin becomes 420 dp; in portrait the bottom margin becomes half
     * the height plus 10 dp.
     */
    private fun adjustTextShowPosition() {
        if (isLandscape) {
            val displayMetrics = resources.displayMetrics
            val screenWidthInDp = displayMetrics.widthPixels / displayMetrics.density
            val tvTextShow = findViewById<TextView>(R.id.tvTextShow)
            setTextShowMargins(
                tvTextShow,
                20f,
                10f,
                (screenWidthInDp / 2 + 20f),
                100f
            )
        } else {
            val displayMetrics = resources.displayMetrics
            val screenHeightInDp = displayMetrics.heightPixels / displayMetrics.density
            val tvTextShow = findViewById<TextView>(R.id.tvTextShow)
            setTextShowMargins(tvTextShow, 20f, 10f, 20f, (screenHeightInDp / 2 + 10f))
        }
    }

    /**
     * Zero width with weight 1 on both grids splits the row equally. The cast requires the grids
     * to sit in a LinearLayout.
     */
    private fun setLinearRowLayout(gridView: View) {
        val linearLayout = findViewById<LinearLayout>(R.id.linear_layout_container)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        val params = gridView.layoutParams as LinearLayout.LayoutParams
        params.height = LinearLayout.LayoutParams.MATCH_PARENT
        params.width = 0
        params.weight = 1.0f
        gridView.layoutParams = params
        gridView.requestLayout()
    }

    /**
     * The column version of the same split: zero height, full width, equal weight.
     */
    private fun setLinearColumnLayout(gridView: View) {
        val linearLayout = findViewById<LinearLayout>(R.id.linear_layout_container)
        linearLayout.orientation = LinearLayout.VERTICAL
        val params = gridView.layoutParams as LinearLayout.LayoutParams
        params.height = 0
        params.width = LinearLayout.LayoutParams.MATCH_PARENT
        params.weight = 1.0f
        gridView.layoutParams = params
        gridView.requestLayout()
    }

    /**
     * Only the end matters: onFinish closes answering by clearing countdownActive and setting
     * pollTimeOver; ticks do nothing.
     */
    private fun startCountdown(timeLimit: Long) {
        pollCountdown = object : CountDownTimer(timeLimit, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                countdownActive = false
                pollTimeOver = true
            }
        }
        countdownActive = true
        pollCountdown?.start()
    }

    private fun updateAttendeeCount() {
        // Example: a count of 3 shows "2", and 1 or 0 shows "0".
        findViewById<TextView>(R.id.tvAttendiesCount).text = "${Math.max(0, attendeeCount - 1)}"
    }

    /**
     * Starts the countdown from the poll's duration in seconds, 60 if absent, then fills the
     * panel. A blank question hides the question and divider, and a new adapter lists the options
     * by index.
     */
    private fun showPoll() {
        pollData?.let { poll ->
            startCountdown((poll.duration ?: 60) * 1000L)

            val view = findViewById<View>(R.id.includePollLayout)
            view?.let { pollLayout ->
                pollLayout.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvDuration).visibility = View.GONE
                ViewCompat.setElevation(findViewById<RelativeLayout>(R.id.llToolbar).rootView, 10f)
                ViewCompat.setElevation(findViewById<LinearLayout>(R.id.bottom_container).rootView, 10f)
                ViewCompat.setElevation(pollLayout, 8f)
                if (poll.question.isNullOrBlank()) {
                    pollLayout.findViewById<View>(R.id.divider).visibility = View.GONE
                    pollLayout.findViewById<AppCompatTextView>(R.id.question_tv).visibility = View.GONE
                } else {
                    pollLayout.findViewById<AppCompatTextView>(R.id.question_tv).text = poll.question
                }

                pollAdapter = PollOptionAdapter { optionData -> onPollOptionSelected(optionData) }
                pollLayout.findViewById<RecyclerView>(R.id.option_rv).adapter = pollAdapter

                pollAdapter?.submitList(poll.optionList?.sortedBy { it.index })

                pollLayout.findViewById<AppCompatImageView>(R.id.close_iv).setOnClickListener {
                    onPollCloseClick(pollLayout, poll)
                }
            }
        }
    }

    /**
     * Once results are shown, closing hides the panel. Before that, the button collapses the panel
     * when the options are visible and expands it otherwise, showing only the options when there
     * is no question.
     */
    private fun onPollCloseClick(pollLayout: View, poll: CreatedPollData) {
        if (pollShown) {
            findViewById<View>(R.id.includePollLayout)?.postDelayed(pollRunnable, 0L)
        } else {
            if (pollLayout.findViewById<RecyclerView>(R.id.option_rv).visibility == View.VISIBLE) {
                pollLayout.findViewById<Group>(R.id.max_group).visibility = View.GONE
                pollLayout.findViewById<AppCompatImageView>(R.id.close_iv)
                    .setImageResource(R.drawable.ic_poll_up)
            } else {
                if (poll.question.isNullOrBlank())
                    pollLayout.findViewById<RecyclerView>(R.id.option_rv).visibility = View.VISIBLE
                else
                    pollLayout.findViewById<Group>(R.id.max_group).visibility = View.VISIBLE
                pollLayout.findViewById<AppCompatImageView>(R.id.close_iv)
                    .setImageResource(R.drawable.ic_poll_down)
            }
        }
    }

    /**
     * Resets every poll flag and the countdown. With a pending reset, pollData survives and
     * showPoll opens the new poll at once.
     */
    private fun hidePoll() {
        findViewById<View>(R.id.includePollLayout)?.visibility = View.GONE
        findViewById<TextView>(R.id.tvDuration)?.visibility = View.VISIBLE
        pollAdapter = null
        if (!pollResetPending) {
            pollData = null
        }
        pendingOption = null
        pollCountdown?.cancel()
        countdownActive = false
        pollTimeOver = false
        pollShown = false
        if (pollResetPending) {
            pollResetPending = false
            showPoll()
        }
    }

    /**
     * Fills the shared map only when it is empty, so later list emissions are ignored; entries are
     * keyed by the id as a string.
     */
    private fun addStudentsToMap(list: List<StudentBaseModel>) {
        if (LiveSessionManager.getInstance().getStudentMap().isEmpty()) {
            list.forEach {
                LiveSessionManager.getInstance().getStudentMap()[it.id.toString()] = it
            }
            // The people list names its rows from this map: it shows the names once they are in.
            LiveSessionManager.getInstance().getEventBus().post(StudentListUpdatedEvent())
        }
    }

    /**
     * Adds or overwrites one student under their user id and tells listeners the list changed.
     */
    private fun addStudent(data: MetaData?) {
        data?.let {
            val model = StudentBaseModel(data.userId, data.name, data.imageUrl)
            LiveSessionManager.getInstance().getStudentMap()[data.userId.toString()] = model
            LiveSessionManager.getInstance().getEventBus().post(StudentListUpdatedEvent())
        }
    }

    /**
     * Online, it submits with an empty index if the option has none and marks the poll answered.
     * Offline, it keeps the option for the reconnect handler in handleEvent.
     */
    private fun submitPollAnswer(poll: CreatedPollData, option: OptionData) {
        if (isNetworkAvailable()) {
            val data = SubmitPollData(
                poll.pollId,
                poll.sessionId,
                dataManager.getUserId().toString(),
                option.index ?: ""
            )
            LiveSessionManager.getInstance().submitPoll(data)
            pollAnswered = true
        } else {
            pendingOption = option
            pollAnswered = false
        }
    }

    /**
     * Marks only the tapped option as selected and submits it, so every tap sends a new answer
     * until time runs out.
     */
    private fun onPollOptionSelected(selectedOption: OptionData) {
        if (!pollTimeOver) {
            pollAdapter?.currentList?.forEach { option ->
                option.isSelected = option.index == selectedOption.index
            }
            pollAdapter?.notifyDataSetChanged()

            pollData?.let {
                submitPollAnswer(it, selectedOption)
            }
        } else {
            showToastMessage(R.string.time_over_poll)
        }
    }

    /**
     * Both buttons go through onBackPressed, so they open the exit dialog and track the click the
     * same way.
     */
    private fun endSessionClick() {
        showToolbar(uiHandler, hideToolbarRunnable)
        onBackPressed()
    }

    private fun backClick() {
        showToolbar(uiHandler, hideToolbarRunnable)
        onBackPressed()
    }

    /**
     * Only the tutor keeps the participant list; a uid already in it is not added twice.
     */
    private fun addUserToChatList(uid: Int) {
        if (isTutor) {
            val exists = LiveSessionManager.getInstance().getParticipants().any {
                it.userId == uid.toString()
            }

            if (!exists) {
                LiveSessionManager.getInstance().getParticipants().add(Participant(uid.toString(), false))
            }
        }
    }

    /**
     * The result comes back to onActivityResult under CHAT_REQUEST.
     */
    private fun openChatMessages(token: String, uid: Int) {
        chatOpen = false
        val intent = Intent(this, MessageActivity::class.java)
        intent.putExtra("chatMode", false)
        intent.putExtra("targetName", token)
        intent.putExtra("userId", uid)
        intent.putExtra("isTutor", isTutor)
        intent.putExtra("orientationMode", orientationMode)
        intent.putExtra("rtmToken", chatId)
        startActivityForResult(intent, CHAT_REQUEST)
    }

    private fun resetChatIcon() {
        findViewById<ImageView>(R.id.ivChat).setImageResource(R.drawable.ic_chat_without_dot)
    }

    private fun setChatIcon() {
        findViewById<ImageView>(R.id.ivChat).setImageResource(R.drawable.ic_chat)
    }

    /**
     * An indefinite snackbar pinned to the top centre with animation mode 0 and a leading icon; it
     * stays until dismissSnackbarOnUi.
     */
    private fun showSnackbar(colorRes: Int, message: String) {
        snackbarMessage = message
        snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), message, Snackbar.LENGTH_INDEFINITE)
            .setBackgroundTint(ContextCompat.getColor(this, colorRes))
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        snackbar?.view?.layoutParams = params
        snackbar?.animationMode = 0
        snackbar?.let {
            setSnackbarIcon(it, ResourcesCompat.getDrawable(resources, R.drawable.ic_radio, null))
        }
        snackbar?.show()
    }

    /**
     * Posted to the UI thread because RTC callbacks call it from other threads.
     */
    private fun dismissSnackbarOnUi() {
        runOnUiThread {
            if (snackbar?.isShown == true) {
                snackbar?.dismiss()
            }
        }
    }

    /**
     * Places the icon before the text with a fixed dimension as padding.
     */
    private fun setSnackbarIcon(target: Snackbar, icon: Drawable?): Snackbar {
        val snackbarTextView =
            snackbar?.view?.findViewById<TextView>(R.id.snackbar_text) as TextView
        snackbarTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        snackbarTextView.compoundDrawablePadding = resources.getDimensionPixelOffset(R.dimen._8sdp)
        return target
    }

    private fun setRaiseHandIconYellow() {
        findViewById<ImageView>(R.id.live_btn_raise_hand)
            .setImageResource(R.drawable.ic_new_hand_raise_yellow)
    }

    /**
     * Switches to audience and removes the local surface under uid 0. Students also lower their
     * hand and lose the mic, camera and flip controls; this runs at each student's start as well
     * as when they leave the stage.
     */
    private fun becomeStudentAudience() {
        getRtcEngine()?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        removeVideoSurface(0, true)
        if (isTutor) {
            tutorGrid?.removeUserVideo(0, true)
        } else {
            if (getMode() == 1) {
                studentGrid?.removeUserVideo(0, true)
            } else {
                studentGrid?.visibility = View.GONE
            }
            handRaised = false
            findViewById<ImageView>(R.id.live_btn_raise_hand).setImageResource(R.drawable.ic_new_hand_raise_yellow)
            LiveSessionManager.getInstance().lowerHand(userId)
            findViewById<ImageView>(R.id.live_btn_mute_audio).visibility = View.GONE
            findViewById<ImageView>(R.id.live_btn_mute_video).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStudentCameraFlip).visibility = View.GONE
        }
    }

    companion object {

        private const val RC_PERMISSION = 16
        private const val CHAT_REQUEST = 1313
        /**
         * Codes matched by handlePollCallbackCode.
         */
        private const val BROADCAST_CHAT_ENABLE = 98
        private const val BROADCAST_HAND_RAISE_CONTROL = 99
        private const val BROADCAST_POLL_CREATION = 185
        private const val BROADCAST_POLL_RESULT = 186
        private const val WATCHDOG_INTERVAL = 1000L * 20L

        /**
         * Shared by every instance: endSession sets sessionEnding and the running timer task stops
         * itself on its next tick; startDurationTimer clears the flag and sets up a new timer.
         */
        private var durationTimer: Timer? = null
        private var startTimeMillis = 0L
        private var sessionEnding = false

        /**
         * Set from setupPollCallback. The lambda holds the instance that set it until that
         * instance is destroyed or another instance replaces it.
         */
        var pollCallback: ((Int, String, Boolean) -> Unit)? = null
            private set

        /**
         * Built once when the class loads; with scoped storage the write permission is replaced by
         * read.
         */
        private val permissionList = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).apply {
            if (StorageUtils.isScopedStorage()) {
                remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        /**
         * Sets only the deeplink-path extras, so onCreate has to fetch the connection values by
         * session id; with isDeeplink false, the missing values make setupUi finish.
         */
        fun intent(
            context: Context,
            sessionId: Int? = -1,
            isDeeplink: Boolean,
            existingSession: String? = null,
            isTutor: Boolean,
            isTrialClass: Boolean? = false
        ): Intent {
            return Intent(context, GoLiveActivity::class.java)
                .putExtra("PARAM_SESSION_ID", sessionId)
                .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
                .putExtra("EXTRA_IS_TUTOR", isTutor)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
        }
    }

}

/**
 * Finishes the activity through the given scope once a blocked package is found.
 */
internal class BlockedPackageCallback(
    private val scope: CoroutineScope,
    private val activity: GoLiveActivity
) : PackageChecker.Listener {
    override fun onBlockedPackageFound() {
        scope.launch {
            activity.finish()
        }
    }
}
