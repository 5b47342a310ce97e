/*
 * Plays one online video for a content item in a full-screen ExoPlayer screen and enforces the
 * viewing rules attached to that item. Content comes from the launch intent or a deep link. It is
 * played either directly from a URL or through a presenter that supplies a signed URL or Widevine
 * DASH URLs. The player then binds the controller views and listeners and starts a one-second
 * RxJava timer that counts played seconds against count and duration limits. Around playback,
 * lifecycle callbacks pause or rebuild the player for screen capture and casting restrictions,
 * picture-in-picture and harmful installed packages. View start and view end are reported through
 * the presenter. Quality and speed popups change the track selector and playback parameters.
 */
package co.valmera.app.ui.common.offline.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.jwplayer.DrmUrls
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.download.TrackUtils
import co.valmera.app.ui.common.offline.playback.PopupMenuAdapter
import co.valmera.app.ui.common.offline.playback.SpeedOption
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.ui.common.utils.formatDuration
import co.valmera.app.ui.common.utils.getAndroidDeviceId
import co.valmera.app.ui.common.utils.hasText
import co.valmera.app.ui.common.utils.isFlagSet
import co.valmera.app.ui.common.utils.isValid
import co.valmera.app.ui.common.utils.isValidId
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import co.valmera.app.helpers.PackageChecker
import co.valmera.app.utils.RevolveTextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import javax.inject.Inject

/**
 * Acts as the player Activity, as ExoPlayer's event listener, as the presenter's PlayerView2 and
 * as the touch listener for the rewind and forward buttons. The player field is replaced whenever
 * the source is rebuilt, so each rebuild path first releases the old player and disposes the
 * progress timer.
 */
class OnlineExoPlayerActivity : BaseActivity(), Player.Listener, PlayerView2,
    View.OnTouchListener {

    private val TAG = "OnlineExoPlayerActivity"

    private var trackSelector: DefaultTrackSelector? = null
    private var player: ExoPlayer? = null
    /**
     * Ticks once a second while the activity lives. It is disposed before every player rebuild and
     * when a restriction dialog or the finishing path runs.
     */
    private var progressDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Set by onIsPlayingChanged and forced by pausePlayback and resumePlayback, so the progress
     * timer only counts seconds while this is true.
     */
    private var isPlaying = false
    private var hasMaxCount = false
    private var hasMaxDuration = false
    /**
     * Played seconds, scaled by the integer part of playbackSpeed. reportViewEnd resets it to zero
     * after each report.
     */
    private var elapsedSeconds = 0L
    /**
     * Loaded from videoDurationAvailable and compared against elapsedSeconds converted to
     * milliseconds in the progress timer.
     */
    private var maxDurationSeconds = 0L
    private var clientIp: String? = null
    private var isFullscreen: Boolean = false
    private var restrictionDialog: ConfirmDialogFragment? = null
    private var content: ContentBaseModel? = null
    private var isInPip: Boolean = false
    private var countDownTimer: PositionTimer? = null
    private var currentUrl: String? = null
    /**
     * When true, the next setMediaUrl seeks to lastPosition instead of the content's saved seek
     * and skips binding views again. onPlayerError sets it before reloading after a network
     * failure.
     */
    private var needsSeekRestore = false
    /**
     * Last non-zero playback position seen when an error arrived. It is used to resume after
     * reloading or to skip ahead.
     */
    private var lastPosition: Long? = null
    /**
     * Set when onResume finds a screen restriction, so the player is built or rebuilt once the
     * restriction is gone.
     */
    private var pendingReinit = false
    var isSamplingEnabled: Boolean = false
    var samplingDuration: Long = 0L
    private var controllerView: PlayerControlView? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var rewindButton: ImageView? = null
    private var forwardButton: ImageView? = null
    private var qualityButton: LinearLayout? = null
    private var fullscreenButton: LinearLayout? = null
    private var speedButton: LinearLayout? = null
    private var backButton: ImageView? = null
    private var titleView: TextView? = null
    private var speedView: TextView? = null
    private var fullscreenLabel: TextView? = null
    private var leftTimeView: TextView? = null
    private var timeBar: DefaultTimeBar? = null
    private var positionView: TextView? = null
    private var durationView: TextView? = null
    /**
     * Starts from the intent extra and is forced to false in bindViews whenever sampling is on. It
     * controls whether the quality and speed buttons are shown.
     */
    private var showDecoration: Boolean = true

    /**
     * Runs the package checks. releaseAndFinish cancels it, which makes HarmfulPackagesCallback
     * ignore any results that arrive later.
     */
    private val scope: CoroutineScope = MainScope()

    private var popupSpeed: PopupWindow? = null
    private var popupQuality: PopupWindow? = null
    private var speedOptions = ArrayList<SpeedOption>()
    private var qualityOptions = ArrayList<QualityOption>()

    private var selectedSpeed: SpeedOption? = null
    private var selectedQuality: QualityOption? = null
    private var selectedQualityName: String? = null
    private var playbackSpeed = 1f
    /**
     * Lets the first STATE_READY build the quality menu and uncover the player. Later ready states
     * skip that work.
     */
    var isFirstPlay = true

    var presenter: PlayerPresenter<PlayerView2>? = null

    /**
     * Keyed by view id. It records an ACTION_DOWN so that the matching ACTION_UP on the same
     * button triggers the seek animation and click.
     */
    private var touchPressed: MutableMap<Int, Boolean> = mutableMapOf()

    companion object {

        // Builds the normal launch intent. PARAM_FORMAT is added only when it has text, so without
        // it setMediaUrl falls back to an HLS source.
        fun createIntent(
            context: Context,
            content: ContentBaseModel,
            integer: Int? = -1, // video type
            format: String? = null,
            showDecoration: Boolean = true
        ): Intent {
            val videoIntent = Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra("PARAM_CONTENT", content)
                .putExtra("PARAM_VIDEO_TYPE", integer)
                .putExtra("PARAM_SHOW_DECORATION", showDecoration)
            if (format.hasText()) {
                videoIntent.putExtra("PARAM_FORMAT", format)
            }
            return videoIntent
        }

        // Builds a sampling launch without PARAM_SHOW_DECORATION. The decoration default of true
        // does not matter here, because bindViews turns decoration off whenever sampling is
        // enabled.
        fun createSamplingIntent(
            context: Context,
            content: ContentBaseModel,
            integer: Int?,
            samplingEnabled: Boolean,
            samplingDuration: Long
        ): Intent {
            val videoIntent = Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra("PARAM_CONTENT", content)
                .putExtra("PARAM_VIDEO_TYPE", integer)
                .putExtra("PARAM_SAMPLING_ENABLED", samplingEnabled)
                .putExtra("PARAM_SAMPLING_DURATION", samplingDuration)
            return videoIntent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set before the content view, so the video surface is excluded from
        // screenshots and non-secure displays from the first frame.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.exoplayer_activity)
        // When restricted, setup is skipped entirely and presenter stays null. onResume then sets
        // pendingReinit and later calls setupPlayerScreen once the restriction clears.
        if (isScreenRestricted()) {
            showScreenRestriction()
            return
        }
        setupPlayerScreen()
    }

    /**
     * Order matters here. Injection must come first so the presenter exists before initPlayer may
     * call fetchVideoUrl, and parseDeepLinkIntent must run before initPlayer so a deep link's
     * PARAM_CONTENT extra is already on the intent.
     */
    private fun setupPlayerScreen() {
        injectDependencies()
        parseDeepLinkIntent()
        showDecoration =
            intent?.getBooleanExtra("PARAM_SHOW_DECORATION", true) ?: true
        // The blank view covers the player until the first STATE_READY hides it in
        // onPlayerStateChanged.
        findViewById<View>(R.id.blank_view).visibility = View.VISIBLE

        restrictionDialog = ConfirmDialogFragment.newInstance(
            "",
            getString(R.string.ok),
            resources.getString(R.string.video_restriction_title),
            resources.getString(R.string.video_restriction_text)
        )

        initSpeedOptions()
        hideSystemUi()
        initPlayer(intent)
    }


    private fun injectDependencies() {
        // Component injection calls injectPresenter through its @Inject annotation, which fills
        // presenter before the view is attached.
        getActivityComponent().inject(this)

        presenter?.attachView(this)
    }

    /**
     * Reads a VIEW deep link and converts its path into the same extras a normal launch uses.
     * Segment 2 is a Base64 UTF-8 URL, segment 3 is an optional name and segment 4 is an optional
     * sampling length. For example, a path with segments a, b, the encoded URL, Intro and 60000
     * gives content named Intro with sampling enabled for 60000. A duration of zero leaves
     * sampling off.
     */
    private fun parseDeepLinkIntent() {
        val deepIntent = intent ?: return
        if (deepIntent.action == Intent.ACTION_VIEW) {
            try {
                val pathSegments: List<String>? = deepIntent.data?.pathSegments
                // Fewer than three segments, a bad Base64 string or a non-numeric duration all end
                // in finishWithError.
                if (pathSegments != null && pathSegments.size > 2) {
                    val tempContent = ContentBaseModel()
                    val baseUrl = String(Base64.decode(pathSegments[2], Base64.DEFAULT), Charset.forName("UTF-8"))
                    tempContent.url = baseUrl
                    if (pathSegments.size > 3) tempContent.name = pathSegments[3]
                    if (pathSegments.size > 4) {
                        val duration = pathSegments[4].toLong()
                        if (duration > 0L) {
                            deepIntent.putExtra("PARAM_SAMPLING_DURATION", duration)
                            deepIntent.putExtra("PARAM_SAMPLING_ENABLED", true)
                        }
                    }
                    deepIntent.putExtra("PARAM_CONTENT", tempContent)
                } else finishWithError()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                finishWithError()
            }
        }
    }

    private fun finishWithError() {
        showToast(R.string.error_loading)
        finish()
    }

    private fun initPlayer(mediaIntent: Intent?) {
        // Content may be absent. Every later use goes through safe calls, and a null URL makes
        // setMediaUrl finish the activity.
        content = mediaIntent?.getSerializableExtra("PARAM_CONTENT") as ContentBaseModel?

        val abrAlgorithm: String? = mediaIntent?.getStringExtra("abr_algorithm")
        // Only default and random are accepted. Any other abr_algorithm value finishes the
        // activity before a player is built.
        val trackSelectionFactory: ExoTrackSelection.Factory = when (abrAlgorithm ?: "default") {
            "default" -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        val preferExtensionDecoders: Boolean =
            mediaIntent?.getBooleanExtra("prefer_extension_decoders", false) ?: false
        val app: ValmeraApplication = application as ValmeraApplication
        val renderersFactory: RenderersFactory = app.buildRenderersFactory(preferExtensionDecoders)

        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        // The player is created without a source. When content's host flag is set, the presenter
        // is asked for the URL and nothing plays until a later callback supplies one, such as
        // onVideoUrlRetry or onDrmUrlsFetched. Otherwise the content URL is used at once.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .build()
        player?.also { exoPlayer ->
                exoPlayer.playWhenReady = true
                findViewById<PlayerView>(R.id.player_view).player = exoPlayer
                Logger.d(TAG, "initPlayer: ")
                if (content?.host.isFlagSet())
                {
                    Logger.d(TAG, "initPlayer: inside")
                    presenter?.fetchVideoUrl(content?.url, content?.id?.toString())
                }
                else {
                    setMediaUrl(content?.url)
                }

            }
    }

    /**
     * Loads a URL into the current player. The PARAM_FORMAT value mp4, compared without regard to
     * case, selects a progressive source, and any other value or no value selects HLS. Format and
     * sampling extras are always read from getIntent(), even when initPlayer was given another
     * intent in onNewIntent.
     */
    private fun setMediaUrl(url: String?) {
        currentUrl = url
        if (url != null) {
            val app: ValmeraApplication = application as ValmeraApplication
            val mediaDataSourceFactory: DataSource.Factory = app.buildDataSourceFactory()
            val mediaSource = when (intent?.getStringExtra("PARAM_FORMAT").equals("mp4", true)) {
                true -> {
                    ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
                }
                else -> {
                    HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
                }
            }
            player?.setMediaSource(mediaSource)

            player?.prepare()
            // The restore path is a reload of an already bound screen, so it only seeks back.
            // Binding views, adding listeners and starting the timer again would duplicate the
            // listener and the one-second ticks.
            if (needsSeekRestore) {
                needsSeekRestore = false
                player?.seekTo(lastPosition ?: 0)
            } else {
                isFullscreen = false
                // First load resumes from the content's saved seek, or from zero when there is
                // none.
                player?.seekTo(content?.lastSeek ?: 0)
                bindViews()
                setupPlayerListeners()
                startProgressTimer()
            }
        } else {
            // A null URL, including one the presenter could not supply, shows an error and closes
            // the screen.
            showMessage(getString(R.string.error_please_try_again))
            finish()
        }
    }

    /**
     * Builds a fresh player for a Widevine-protected DASH stream from the manifest and license
     * URLs. It repeats initPlayer's ABR and renderer choices, and unlike setMediaUrl it always
     * runs the full first-load binding.
     */
    private fun initPlayerWithDrm(drmUrls: DrmUrls?) {
        Logger.d(TAG, "initPlayerWithDrmCapabilities: ")
        val abrAlgorithm: String? = intent?.getStringExtra("abr_algorithm")
        val trackSelectionFactory: ExoTrackSelection.Factory = when (abrAlgorithm ?: "default") {
            "default" -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        val preferExtensionDecoders: Boolean =
            intent?.getBooleanExtra("prefer_extension_decoders", false) ?: false
        val app: ValmeraApplication = application as ValmeraApplication
        val renderersFactory: RenderersFactory = app.buildRenderersFactory(preferExtensionDecoders)

        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        val mediaDataSourceFactory: DataSource.Factory = (application as ValmeraApplication).buildDataSourceFactory()
        val drmConfiguration: MediaItem.DrmConfiguration =
            MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(Uri.parse(drmUrls?.licenseUrl)).build()
        val mediaItem: MediaItem = MediaItem.Builder()
            .setUri(Uri.parse(drmUrls?.manifestUrl))
            .setMimeType(MimeTypes.APPLICATION_MPD)
            .setDrmConfiguration(drmConfiguration)
            .build()
        val mediaSource: DashMediaSource =
            DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem)


        // initPlayer already built a player and may have started a timer, so both are released
        // before the new player replaces them.
        player?.release()
        progressDisposable?.dispose()
        player = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .build()
        player?.also { exoPlayer ->
                exoPlayer.setMediaSource(mediaSource, false)
                exoPlayer.playWhenReady = true
                findViewById<PlayerView>(R.id.player_view).player = exoPlayer
                isFullscreen = false
                exoPlayer.prepare()
                exoPlayer.seekTo(content?.lastSeek ?: 0)
                bindViews()
                setupPlayerListeners()
                startProgressTimer()
            }
    }

    /**
     * Looks up the custom controls inside the PlayerView's controller and applies sampling mode.
     * In sampling mode the remaining-time label is shown and position, duration, time bar, rewind
     * and forward are hidden or disabled, so the viewer cannot seek past the free part.
     */
    private fun bindViews() {
        isSamplingEnabled = intent?.getBooleanExtra("PARAM_SAMPLING_ENABLED", false) ?: false
        samplingDuration = intent?.getLongExtra("PARAM_SAMPLING_DURATION", 0) ?: 0L

        controllerView = findViewById<PlayerView>(R.id.player_view)
            .findViewById<PlayerControlView>(R.id.exo_controller)

        playButton = controllerView?.findViewById(R.id.exo_play)
        pauseButton = controllerView?.findViewById(R.id.exo_pause)
        rewindButton = controllerView?.findViewById(R.id.exo_rew)
        forwardButton = controllerView?.findViewById(R.id.exo_ffwd)
        fullscreenButton = controllerView?.findViewById(R.id.ll_fullscreen)
        timeBar = controllerView?.findViewById(R.id.exo_progress)
        backButton = controllerView?.findViewById(R.id.iv_back)
        qualityButton = controllerView?.findViewById(R.id.ll_quality)
        speedButton = controllerView?.findViewById(R.id.ll_speed)
        titleView = controllerView?.findViewById(R.id.tv_video_title)
        leftTimeView = controllerView?.findViewById(R.id.tv_left_time)
        fullscreenLabel = controllerView?.findViewById(R.id.tv_fullscreen_state)
        speedView = controllerView?.findViewById(R.id.tv_speed)
        positionView = controllerView?.findViewById(R.id.exo_position)
        durationView = controllerView?.findViewById(R.id.exo_duration)

        // Runs after the sampling flag is read, so a sampled video never shows quality or speed
        // controls.
        showDecoration = showDecoration && !isSamplingEnabled

        titleView?.text = content?.name
        speedView?.text = getString(R.string.speed, "1X")

        leftTimeView?.visibility = isSamplingEnabled.toVisibility()

        if (isSamplingEnabled) {
            // grey tint with the alpha component set to 0
            val disabledTint = androidx.core.graphics.ColorUtils.setAlphaComponent(Color.rgb(160, 160, 160), 0)
            rewindButton?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(disabledTint))
                it.setOnClickListener {  }
            }
            forwardButton?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(disabledTint))
                it.setOnClickListener {  }
            }
        }

        positionView?.visibility = (!isSamplingEnabled).toVisibility()
        durationView?.visibility = (!isSamplingEnabled).toVisibility()
        timeBar?.visibility = (!isSamplingEnabled).toVisibility()
        findViewById<TextView>(R.id.tv_1)?.visibility = (!isSamplingEnabled).toVisibility()
        qualityButton?.visibility = showDecoration.toVisibility()
        speedButton?.visibility = showDecoration.toVisibility()
        // The controller re-enables its time bar when it is shown, so the time bar's enabled state
        // is set again on every visibility change.
        findViewById<PlayerView>(R.id.player_view).setControllerVisibilityListener(PlayerControlView.VisibilityListener { _ ->
            timeBar?.isEnabled = !isSamplingEnabled
        })
        findViewById<PlayerView>(R.id.player_view).setUseController(true)
    }

    /**
     * Reads the content limits once per player build. A limit counts as present only when it is
     * non-null and not -1. RxJava's timer repeats each second, does its work on the main thread
     * and is disposed by the rebuild and finishing paths.
     */
    private fun startProgressTimer() {
        hasMaxCount = content?.videoMaxCount.run { this != null && this != -1 }
        hasMaxDuration = content?.videoMaxDuration.run { this != null && this != -1L }
        maxDurationSeconds = content?.videoDurationAvailable ?: 0L

        var shouldShowRestrictionDialogFlag = 0
        progressDisposable =
            io.reactivex.Observable.timer(1, TimeUnit.SECONDS).repeat().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
                    // A screen capture that starts mid-playback pauses within a second. Pausing
                    // also stops elapsedSeconds from growing.
                    if (isScreenRestricted()) pausePlayback()
                    if (isPlaying) {
                        // The integer part of the clamped speed is used. At 1.5X one second is
                        // added per tick, and at 2X or 2.25X two seconds are added.
                        elapsedSeconds += 1 * playbackSpeed.toInt()
                        // The counter moves while playing, steps past 5 once the view start is
                        // reported, and stops at 6. So the view start below is reported once per
                        // timer, after five playing ticks.
                        if (shouldShowRestrictionDialogFlag <= 5) shouldShowRestrictionDialogFlag++
                    }
                    // pause and show dialog on basis of count and duration
                    if (hasMaxDuration && maxDurationSeconds - TimeUnit.SECONDS.toMillis(
                            elapsedSeconds
                        ) <= 0
                    ) showRestrictionDialog()
                    // Sends the view-start report only for content with a view-count limit. It
                    // runs on the tick after the fifth playing second, and the increment then
                    // keeps the flag from matching again.
                    if (shouldShowRestrictionDialogFlag == 5 && hasMaxCount) {
                        shouldShowRestrictionDialogFlag++
                        reportViewStart()
                    }
                }
    }

    /**
     * Registers this activity for player events and wires the controller buttons. It must run
     * after bindViews, since the button fields are null until then.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayerListeners() {
        // setup video player
        player?.addListener(this)
        findViewById<PlayerView>(R.id.player_view).visibility = View.VISIBLE
        findViewById<PlayerView>(R.id.player_view).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // setup data
        populateSpeedMenu()
        // setup click listeners
        qualityButton?.setOnClickListener {
            // Both popups are anchored to the progress bar at the bottom, and the controller is
            // hidden so it does not sit over the menu.
            popupQuality?.showAtLocation(controllerView?.findViewById<DefaultTimeBar>(R.id.exo_progress), Gravity.BOTTOM, 0, 0)
            controllerView?.hide()
        }
        speedButton?.setOnClickListener {
            popupSpeed?.showAtLocation(controllerView?.findViewById<DefaultTimeBar>(R.id.exo_progress), Gravity.BOTTOM, 0, 0)
            controllerView?.hide()
        }
        fullscreenButton?.setOnClickListener {
            setFullscreen(!isFullscreen)
        }
        backButton?.setOnClickListener {
            releaseAndFinish()
        }

        // Rewind and forward use onTouch instead of click listeners, so that a press and release
        // pair can run the tap animation before the click is passed on.
        rewindButton?.setOnTouchListener(this)
        forwardButton?.setOnTouchListener(this)
    }

    /**
     * Rebuilds the speed popup from speedOptions. Each row's view id is its list index plus a
     * base, and the same base is given to PopupMenuAdapter with a lookup by index.
     */
    private fun populateSpeedMenu() {
        if (speedButton == null) return
        val inflater = LayoutInflater.from(this)
        // speed menu
        val speedMenuView = inflater.inflate(R.layout.horizontal_popup_menu, null)
        popupSpeed = PopupWindow(speedMenuView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
        popupSpeed?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val baseId = randomMenuIdBase()
        var selectedSpeedView: View? = null

        val speedAdapter: PopupMenuAdapter<SpeedOption> = PopupMenuAdapter(
            { index -> speedOptions.getOrNull(index) },
            { applySpeed(it) },
            baseId,
            popupSpeed
        )

        val container = speedMenuView.findViewById<LinearLayout>(R.id.menu_container)
        container?.removeAllViews()
        speedOptions.forEachIndexed { index, speed ->
            val payloadView = inflater.inflate(R.layout.menu_item_simple_tv, speedMenuView.findViewById(R.id.menu_container), false)
            payloadView.id = index + baseId
            (payloadView as? TextView)?.text = speed.label
            payloadView.setOnClickListener(speedAdapter)
            speedMenuView.findViewById<LinearLayout>(R.id.menu_container)?.addView(payloadView)
            if (speed == selectedSpeed) {
                selectedSpeedView = payloadView
            }
        }
        // Clicking the row of the current selection sends it through the adapter as if the user
        // had picked it, so the player and label start in step with selectedSpeed, which is 1X
        // NORMAL by default.
        selectedSpeedView?.performClick()
    }

    /**
     * Builds the quality popup after the first ready state. The button stays hidden when there is
     * one option or none, or when decoration is off. The previously chosen quality, if still
     * present, is clicked again in the same way as the speed menu.
     */
    private fun populateQualityMenu() {
        qualityButton?.visibility = (qualityOptions.size > 1 && showDecoration).toVisibility()
        if (qualityButton == null || !showDecoration) return
        val inflater = LayoutInflater.from(this)
        val qualityMenuView = inflater.inflate(R.layout.horizontal_popup_menu, null)
        popupQuality = PopupWindow(qualityMenuView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
        popupQuality?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val baseId = randomMenuIdBase()
        var selectedQualityView: View? = null

        val qualityAdapter: PopupMenuAdapter<QualityOption> = PopupMenuAdapter(
            { index -> qualityOptions.getOrNull(index) },
            { applyQuality(it) },
            baseId,
            popupQuality
        )
        val container = qualityMenuView.findViewById<LinearLayout>(R.id.menu_container)
        container?.removeAllViews()
        qualityOptions.forEachIndexed { index, quality ->
            val payloadView = inflater.inflate(R.layout.menu_item_simple_tv, qualityMenuView.findViewById(R.id.menu_container), false)
            payloadView.id = index + baseId
            (payloadView as? TextView)?.text = quality.name
            payloadView.setOnClickListener(qualityAdapter)
            qualityMenuView.findViewById<LinearLayout>(R.id.menu_container)?.addView(payloadView)
            if (quality == selectedQuality) {
                selectedQualityView = payloadView
            }
        }
        selectedQualityView?.performClick()
    }

    /**
     * Index 1 is the normal speed, which is why it is the initial selection. The list order is
     * also the order of the popup rows.
     */
    private fun initSpeedOptions() {
        speedOptions = ArrayList()
        speedOptions.add(SpeedOption(0.5f, "0.5X"))
        speedOptions.add(SpeedOption(1f, "1X NORMAL"))
        speedOptions.add(SpeedOption(1.25f, "1.25X"))
        speedOptions.add(SpeedOption(1.5f, "1.5X"))
        speedOptions.add(SpeedOption(2f, "2X"))
        speedOptions.add(SpeedOption(2.25f, "2.25X"))
        speedOptions.add(SpeedOption(2.5f, "2.5X"))
        selectedSpeed = speedOptions.getOrNull(1)
    }

    /**
     * Lists every video track the device reports as handled, labelled width x height (for example
     * 1280 x 720). Each is paired with a SelectionOverride for its group j and track k, plus the
     * renderer index. When TrackUtils reports nothing selectable, every renderer is skipped and
     * the list stays empty.
     */
    private fun populateQualityOptions(selector: DefaultTrackSelector) {
        qualityOptions.clear()
        val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo? = selector.currentMappedTrackInfo
        for (i in 0 until (mappedTrackInfo?.rendererCount ?: 0)) {
            if (mappedTrackInfo == null || !TrackUtils.hasSelectableTracks(mappedTrackInfo)) {
                continue
            }
            val trackType: Int = mappedTrackInfo.getRendererType(i)
            val trackGroups: TrackGroupArray = mappedTrackInfo.getTrackGroups(i)
            if (trackType == C.TRACK_TYPE_VIDEO) {
                for (j in 0 until trackGroups.length) {
                    for (k in 0 until trackGroups[j].length) {
                        if (mappedTrackInfo.getTrackSupport(i, j, k) == C.FORMAT_HANDLED) {
                            val formatName = trackGroups.get(j).getFormat(k).width.toString() + " x " + trackGroups[j].getFormat(k).height
                            val override = DefaultTrackSelector.SelectionOverride(j, k)
                            qualityOptions.add(QualityOption(formatName, i, override, trackType))
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a JSON array of package names from the blocked_packages preferences under packages.
     * When it parses, the names are passed to onBlockedPackagesFetched for checking. A parse
     * failure is only logged, and no check runs.
     */
    private fun loadBlockedPackages() {
        val blockedPackagesListStr = getSharedPreferences("blocked_packages", 0).getString("packages", null)
        if (blockedPackagesListStr.hasText()) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackages: ArrayList<String> = Gson().fromJson(blockedPackagesListStr, type)
                onBlockedPackagesFetched(blockedPackages)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance()
                    .log(e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184")
            }
        }
    }

    /**
     * Keeps the last non-zero position before deciding how to recover. lastPosition is not cleared
     * when the current position is zero, so an earlier value can still drive recovery.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (player?.currentPosition != 0L) {
            player?.let { lastPosition = it.currentPosition }
        }
        FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(error))
        if (error is ExoPlaybackException) {
            val params = HashMap<String, Any>()
            params["error_type"] = error.type
            content?.url?.let {
                params["video_url"] = it
            }
            content?.let {
                params["content_id"] = it.id
            }
            error.localizedMessage?.let { params["error_localized_message"] = it }
            error.message?.let { params["error_message"] = it }
            params["signedUrl"] = currentUrl ?: "null"
            error.cause?.let {
                params["error_cause"] = it.toString()
            }
            // Source errors with a known, non-zero position are recovered instead of ending
            // playback. An HTTP data source failure reloads the URL, through the presenter when
            // the host flag is set, and seeks back to the saved spot. Any other source error skips
            // 5000 ms ahead and prepares again, so 120000 becomes 125000, passing over data that
            // could not be read.
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                if (lastPosition.isValid() && lastPosition != 0L) {
                    val networkError = error.cause is HttpDataSource.HttpDataSourceException
                    if (networkError) {
                        needsSeekRestore = true
                        if (content?.host.isFlagSet())
                            presenter?.fetchVideoUrl(content?.url, content?.id?.toString())
                        else setMediaUrl(content?.url)
                        return
                    } else lastPosition = lastPosition?.plus(5000)
                    player?.prepare()
                    player?.seekTo(lastPosition ?: 0)
                    return
                }
                // A source error with no usable position is logged, shown to the user and closes
                // the screen through onBackPressed, which also sends the view-end report.
                presenter?.logPlayerError(params)
                showMessage(getString(R.string.error_please_try_again))
                onBackPressed()
            } else {
                // Renderer and other non-source errors are logged and the same player is prepared
                // again without seeking.
                presenter?.logPlayerError(params)
                player?.prepare()
            }
        }
    }
    // handled player events
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Any state change discards the previous position timer. A new one is started only in
        // STATE_READY, so the remaining-time label stops updating while buffering or paused.
        countDownTimer?.cancel()
        if (playbackState == Player.STATE_READY) {
            // Track info is only complete once the player is ready, which is why the quality list
            // and menu are built here and only on the first ready state.
            if (isFirstPlay) {
                isFirstPlay = false
                trackSelector?.let { populateQualityOptions(it) }
                populateQualityMenu()
                findViewById<View>(R.id.blank_view).visibility = View.GONE
            }
            player?.let {
                countDownTimer = PositionTimer(it.currentPosition, it.duration)
            }
            // The watermark is shown only when the organisation flag is set. It uses waterMarkUrl
            // when that is non-blank, then appIconUrl, and falls back to the launcher icon when
            // neither has text.
            val signedLogo = presenter?.getOrganizationDetails2()?.isWatermarkImg
            if (signedLogo.isFlagSet()) {
                findViewById<AppCompatImageView>(R.id.iv_exo_watermark).visibility = View.VISIBLE
                val logoUrl = presenter?.getOrganizationDetails2()?.let { organizationDetails ->
                    organizationDetails.waterMarkUrl?.takeIf { it.isNotBlank() } ?: organizationDetails.appIconUrl
                }
                if (logoUrl.hasText()) {
                    com.bumptech.glide.Glide.with(this)
                        .load(logoUrl)
                        .into(findViewById<AppCompatImageView>(R.id.iv_exo_watermark))
                } else {
                    com.bumptech.glide.Glide.with(this)
                        .load(R.mipmap.ic_launcher)
                        .into(findViewById<AppCompatImageView>(R.id.iv_exo_watermark))
                }
            }
        }
        // Repeated on every state change so the controller cannot leave the time bar enabled
        // during sampling.
        if (isSamplingEnabled) timeBar?.isEnabled = false
    }

    /**
     * Loads a URL delivered by the presenter, on both first fetch and reload. needsSeekRestore
     * decides whether this is a resume or a first load.
     */
    override fun onVideoUrlRetry(url: String?) {
        setMediaUrl(url)
    }

    override fun onIsPlayingChanged(isPlayingValue: Boolean) {
        isPlaying = isPlayingValue
    }

    /**
     * Counts down from the remaining media time in 200 ms steps and starts itself on creation.
     * Each tick reads the live player position and passes it to updateFreeTime.
     */
    private inner class PositionTimer(currentPosition: Long, duration: Long) : CountDownTimer(duration - currentPosition, 200L) {

        init {
            start()
        }

        override fun onTick(millisUntilFinished: Long) {
            val currentPos = player?.currentPosition ?: AppConstants.PLAYER_POSITION_UNKNOWN
            updateFreeTime(currentPos)
        }

        override fun onFinish() {

        }
    }

    /**
     * Sampling-only countdown. With samplingDuration 60000 and position 45000, the difference of
     * 15000 is formatted into the free-time label. Once the position reaches samplingDuration, the
     * screen is released and closed with the sampling values as the result.
     */
    private fun updateFreeTime(position: Long) {
        if (position != AppConstants.PLAYER_POSITION_UNKNOWN && isSamplingEnabled) {
            timeBar?.isEnabled = false
            leftTimeView?.text = getString(R.string.free_time, (samplingDuration - position).formatDuration())
            if (position >= samplingDuration) {
                releaseAndFinish()
            }
        }
    }

    /**
     * Outside picture-in-picture, the view-end report is sent from releaseAndFinish. While in
     * picture-in-picture, stopping also sends it, and the reset of elapsedSeconds prevents the
     * same seconds from being counted twice.
     */
    override fun onStop() {
        super.onStop()
        pausePlayback()
        if (isInPip) {
            reportViewEnd()
        }
    }

    override fun onResume() {
        super.onResume()

        // More than one display is treated as casting or mirroring and is blocked when the
        // organisation's restrictScreenCast flag is set. Otherwise a screen restriction pauses
        // playback and marks the player for rebuilding.
        val displayManager = getSystemService(DISPLAY_SERVICE) as? DisplayManager
        val display = displayManager?.displays
        if (display?.size!! > 1) {
            val canRestrict = presenter?.getOrganizationInfo()?.restrictScreenCast
            if (canRestrict.isFlagSet()) {
                pausePlayback()
                showScreenCastRestriction()
            }
        } else if (isScreenRestricted()) {
            pendingReinit = true
            pausePlayback()
            showScreenRestriction()
        } else {
            hideScreenRestriction()
            hideScreenCastRestriction()
            // A restriction seen at onCreate left presenter null, so the full setup runs. A
            // restriction seen later rebuilds only the player from the current intent.
            if (pendingReinit) {
                pendingReinit = false
                if (presenter == null) setupPlayerScreen() else {
                    player?.release()
                    progressDisposable?.dispose()
                    initPlayer(intent)
                }
            }
            resumePlayback()
        }

        presenter?.onActivityResumed()

        // The blocked-package check is repeated on every resume, so an app installed while the
        // player was in the background is still caught.
        loadBlockedPackages()
    }

    override fun onPause() {
        super.onPause()
        // In picture-in-picture the activity is paused but still visible, so playback continues.
        if (!isInPip) pausePlayback()
    }

    /**
     * Sets isPlaying directly as well as through the player listener, so the progress timer stops
     * counting on the next tick.
     */
    private fun pausePlayback() {
        findViewById<RevolveTextView>(R.id.rotationView).stopRevolving()
        player?.playWhenReady = false
        isPlaying = false
    }

    private fun resumePlayback() {
        findViewById<RevolveTextView>(R.id.rotationView).startRevolving()
        player?.playWhenReady = true
        isPlaying = true
    }

    /**
     * Runs from the progress timer once the duration limit is used up. Stopping both timers first
     * keeps the dialog from being shown again every second. Confirming closes the screen, and
     * cancelling leaves the video paused.
     */
    private fun showRestrictionDialog() {
        // Pause the video and show the restriction dialog
        pausePlayback()
        progressDisposable?.dispose()
        countDownTimer?.cancel()

        val dialog = restrictionDialog

        if (dialog != null && !dialog.isVisible) {
            dialog.setListener(object : ConfirmCallback {
                override fun onConfirm() {
                    dialog.dismiss()
                    releaseAndFinish()
                }

                override fun onCancel() {
                }
            })
            dialog.show(supportFragmentManager, ConfirmDialogFragment.TAG)
        }
    }

    /**
     * Shared exit path for back, the back button, the restriction dialog, the end of sampling and
     * onDestroy. It reports the view end, stops both timers and the player, cancels the
     * package-check scope and returns the sampling values to the caller. Because onDestroy calls
     * it again, reportViewEnd may run a second time with elapsedSeconds already reset to zero.
     */
    private fun releaseAndFinish() {
        pausePlayback()
        reportViewEnd()
        progressDisposable?.dispose()
        countDownTimer?.cancel()
        player?.release()
        scope.cancel()
        val resultIntent = Intent()
        resultIntent.putExtra("PARAM_SAMPLING_DURATION", samplingDuration)
        resultIntent.putExtra("PARAM_SAMPLING_ENABLED", isSamplingEnabled)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onDestroy() {
        releaseAndFinish()
        presenter?.detachView()
        super.onDestroy()
    }


    /**
     * Replaces the current player with one built from the new intent. Old timers are disposed
     * first so two timers never count at once.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        player?.release()
        progressDisposable?.dispose()
        initPlayer(intent)
    }

    override fun onBackPressed() {
        releaseAndFinish()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isInPip = isInPictureInPictureMode
        // The controller is hidden in picture-in-picture because the small window cannot use its
        // buttons.
        findViewById<PlayerView>(R.id.player_view).setUseController(!isInPictureInPictureMode)
    }

    /**
     * Sends the final position and played time for content with valid course and content ids.
     * Played time is reported as a duration only for content with a duration limit: 90 elapsed
     * seconds become 90000, and without a limit the value is -1. Position falls back to zero when
     * the player is gone or the position is unknown.
     */
    private fun reportViewEnd() {
        val courseId = content?.courseId ?: AppConstants.YesNo.INVALID.value
        val contentId: Int = content?.id ?: AppConstants.YesNo.INVALID.value
        if ((courseId.isValidId() && contentId.isValidId())) {
            val position = if (player?.currentPosition == AppConstants.PLAYER_POSITION_UNKNOWN || player == null) 0L
            else player?.currentPosition ?: 0L

            val internalDuration = if (hasMaxDuration) {
                TimeUnit.SECONDS.toMillis(elapsedSeconds)
            } else -1L

            presenter?.updateVideoProgress(contentId.toString(), internalDuration, -1, position, 2)

            // report analytics from here-----------
            val subscriberData =
                SubscriberData(
                    content?.courseId!!,
                    content?.id!!,
                    content?.type ?: -1,
                    AppConstants.SubscriberEventType.VIEW.value,
                    content?.sourceType,
                    TimeUnit.SECONDS.toMillis(
                        elapsedSeconds
                    ), position, !hasMaxDuration
                )
            presenter?.sendSubscriberData(subscriberData)

            // Reset after reporting, so a later report from onStop or onDestroy does not resend
            // the same seconds.
            elapsedSeconds = 0L
        }
    }

    /**
     * Sends the position at the start of a counted view and a COUNT event. It runs only when the
     * progress timer sees the view-count limit and valid course and content ids.
     */
    private fun reportViewStart() {
        val courseId = content?.courseId ?: AppConstants.YesNo.INVALID.value
        val contentId = content?.id ?: AppConstants.YesNo.INVALID.value
        if ((courseId.isValidId() && contentId.isValidId())) {
            val position = if (player?.currentPosition == AppConstants.PLAYER_POSITION_UNKNOWN) 0L
            else player?.currentPosition ?: 0L
            presenter?.updateVideoProgress(contentId.toString(), -1, 1, position, 1)

            // report analytics from here-----------
            val subscriberData =
                SubscriberData(
                    courseId,
                    contentId,
                    content?.type ?: -1,
                    AppConstants.SubscriberEventType.COUNT.value,
                    content?.sourceType)

            presenter?.sendSubscriberData(subscriberData)
        }
    }

    /**
     * Both branches hide the status bar. The first also hides navigation in sticky immersive mode,
     * so the bars return only briefly after a swipe.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveFlags()
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun setImmersiveFlags() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * On leaving the app, switches to a 2:1 picture-in-picture window only on Android O or later,
     * on devices with the feature, and when the presenter reports the web store as active. isInPip
     * is set before the switch so onPause keeps playing.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        presenter?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
                it.isWebStoreActive()) {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(2, 1))
                    .build()
                isInPip = true
                enterPictureInPictureMode(params)
            }
        }
    }

    /**
     * Checks installed packages inside the activity scope. The callback receives the launched
     * coroutine's scope, so it can tell whether the activity has since been released.
     */
    override fun onBlockedPackagesFetched(d: ArrayList<String>) {
        super.onBlockedPackagesFetched(d)
        scope.launch {
            val pckgChecker = PackageChecker(this@OnlineExoPlayerActivity)
            val callBack = HarmfulPackagesCallback(this, this@OnlineExoPlayerActivity)
            pckgChecker.checkPackages(d, callBack)
        }
    }

    /**
     * Reacts to the package checker's result. A non-empty list on a live scope logs a recording
     * event with the names, pauses playback and shows a non-cancelable warning listing the apps.
     * Its only button closes the player.
     */
    inner class HarmfulPackagesCallback(
        private val scope: CoroutineScope, private val activity: OnlineExoPlayerActivity
    ) :
        PackageChecker.PackageCheckListener {
        override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
            if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
                val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                val bundle = Bundle()
                bundle.putString("app_name", harmfulPackageNames.joinToString())
                firebaseAnalytics.logEvent("recording", bundle)
                activity.pausePlayback()
                AlertDialog.Builder(activity)
                    .setTitle(R.string.warning)
                    .setMessage(
                        activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(
                            "\n"
                        )
                    ).setCancelable(false)
                    .setPositiveButton(R.string.okay) { dialog: DialogInterface?, which: Int ->
                        dialog?.dismiss()
                        activity.finish()
                    }.show()
            } else {
                Log.v(OnlineExoPlayerActivity::class.java.simpleName, "No harmful Package Found!")
            }
        }
    }

    /**
     * Landscape (orientation value 2) means full screen. setFullscreen then locks the orientation,
     * so when system auto-rotate is on the lock is released to let the sensor rotate again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val orientation = newConfig.orientation
        isFullscreen = (orientation == 2)
        setFullscreen(isFullscreen)
        if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Switches between landscape full screen and portrait. It updates the icon and label, the
     * window flags and the action bar, and locks the requested orientation to match.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun setFullscreen(isFullscreen: Boolean) {
        this@OnlineExoPlayerActivity.isFullscreen = isFullscreen
        val fsIcon = controllerView?.findViewById<ImageView>(R.id.iv_fullscreen)
        if (this@OnlineExoPlayerActivity.isFullscreen) {
            fsIcon?.setImageDrawable(ContextCompat.getDrawable(this@OnlineExoPlayerActivity, R.drawable.exo_controls_fullscreen_exit));
            val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            supportActionBar?.hide()
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            findViewById<View>(R.id.player_view).setLayoutParams(params)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            fullscreenLabel?.text = getString(R.string.exit_fullscreen)
        } else {
            fsIcon?.setImageDrawable(ContextCompat.getDrawable(this@OnlineExoPlayerActivity, R.drawable.exo_controls_fullscreen_enter));
            val params = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            supportActionBar?.show()
            findViewById<View>(R.id.player_view).setLayoutParams(params)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreenLabel?.text = getString(R.string.fullscreen)
        }
    }

    /**
     * Dialogs and popups can bring the system bars back, so they are hidden again whenever focus
     * returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Sets the player's speed and the value the progress timer scales by. Speeds below normal are
     * counted as 1, so 0.5X still adds one second per tick. The label shows only the text before
     * the first space, so 1X NORMAL is shown as 1X.
     */
    private fun applySpeed(speed: SpeedOption?) {
        if (speed == null) return
        val playbackParameters: PlaybackParameters? = speed.speed?.let { PlaybackParameters(it) }
        player?.setPlaybackParameters(playbackParameters!!)
        val factor: Float? = speed.speed
        playbackSpeed = factor ?: 1.0f
        playbackSpeed = if (playbackSpeed <= 1.0F) 1.0F else playbackSpeed
        speedView?.text = getString(R.string.speed, speed.label?.split(" ")?.getOrNull(0))
        selectedSpeed = speed
    }

    /**
     * Records the chosen quality and pins the video renderer to the chosen track through the
     * selector parameters.
     */
    private fun applyQuality(qualityOption: QualityOption?) {
        if (qualityOption == null) return
        val parameters: DefaultTrackSelector.Parameters? = trackSelector?.parameters
        val builder: DefaultTrackSelector.Parameters.Builder? = parameters?.buildUpon()
        val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo? = trackSelector?.currentMappedTrackInfo

        selectedQualityName = qualityOption.name

        builder?.clearSelectionOverrides(qualityOption.rendererIndex)
        // Set the selected builder parameters
        builder?.setRendererDisabled(qualityOption.rendererIndex, false)
        val trackGroupArray: TrackGroupArray? = mappedTrackInfo?.getTrackGroups(qualityOption.rendererIndex)
        if (trackGroupArray != null) {
            builder?.setSelectionOverride(qualityOption.rendererIndex, trackGroupArray, qualityOption.selectionOverride)
            // Without an override the selection override is cleared
            if (qualityOption.selectionOverride == null) {
                trackSelector?.buildUponParameters()?.clearSelectionOverride(qualityOption.rendererIndex, trackGroupArray)
            } else {
                // A new builder from the selector's current parameters is given the override and
                // applied. This makes the renderer play group j, track k as listed in
                // populateQualityOptions.
                val params: DefaultTrackSelector.Parameters.Builder? = trackSelector?.buildUponParameters()?.setSelectionOverride(qualityOption.rendererIndex, trackGroupArray, qualityOption.selectionOverride)
                if (params != null) {
                    trackSelector?.setParameters(params)
                }
            }
        }
        selectedQuality = qualityOption
    }

    /**
     * Returns a base from 7 to 106. Menu rows get ids of index plus this base, which the adapter
     * maps back to list positions.
     */
    private fun randomMenuIdBase(): Int {
        val maxBase = 100
        return (Math.random() * maxBase + 7).toInt()
    }

    /**
     * Rotates the view about its centre and keeps the final angle. The tag is set to true for a
     * forward (non-negative) turn and false for a backward one. After the turn, it waits
     * changeDuration and then swaps in img. For forward, 0 to 45 degrees over 200 ms is followed
     * 100 ms later by the full fast-forward icon.
     */
    private fun createRotateAnimation(view: ImageView, img: Int, toDegrees: Float, duration: Long = 200L, changeDuration: Long = 100, fromDegrees: Float = 0f): Animation {
        val delta = toDegrees - fromDegrees
        return RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            this.duration = duration
            fillAfter = true
            interpolator = AccelerateInterpolator()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(antn: Animation?) {
                    if (delta >= 0) {
                        view.tag = true
                    } else {
                        view.tag = false
                    }
                }

                override fun onAnimationEnd(atnn: Animation?) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        view.setImageResource(img)
                    }, changeDuration)
                }
                override fun onAnimationRepeat(antn: Animation?) {

                }
            })
        }
    }

    /**
     * Sampling leaves the touch unconsumed, so seeking by these buttons does nothing. Consuming
     * ACTION_DOWN is what makes the matching ACTION_UP arrive. Only an up that follows a recorded
     * down on the same view animates and then clicks, which hands the seek to the controller's own
     * handler.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
        if (isSamplingEnabled) return false
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                if (view != null) touchPressed[view.id] = true
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (view != null && touchPressed[view.id] == true) {
                    touchPressed[view.id] = false
                    animateTapSeek(view)
                    view.performClick()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Plays a rotation on the pressed button and fades the increment or decrement label in and out
     * over 1.5 s. Forward runs only before the end of the media, and rewind only past position
     * zero, so no animation shows when no seek can happen.
     */
    private fun animateTapSeek(view: View) {
        val vh = ValueAnimator()
        vh.setFloatValues(*floatArrayOf(0f, 0.3f, 0.7f, 1f, 1f, 0.7f, 0.3f, 0f))
        vh.duration = 1500L
        when(view.id) {
            forwardButton?.id -> {
                val currentPosition = player?.currentPosition ?: Long.MAX_VALUE
                val maxDuration = player?.duration ?: Long.MIN_VALUE
                if (currentPosition < maxDuration) {
                    forwardButton?.setImageResource(R.drawable.ic_fforward_blank)
                    forwardButton?.let { it.startAnimation(createRotateAnimation(it, R.drawable.ic_fforward, 45f)) }
                    vh.addUpdateListener { animation ->
                        controllerView?.findViewById<TextView>(R.id.tv_incr_val)?.let { it.alpha = animation?.animatedValue as? Float ?: 0f }
                    }
                    vh.start()
                }
            }
            rewindButton?.id -> {
                if ((player?.currentPosition ?: Long.MAX_VALUE) > 0L) {
                    rewindButton?.setImageResource(R.drawable.ic_rewind_blank)
                    rewindButton?.let { it.startAnimation(createRotateAnimation(it, R.drawable.ic_rewind, -45f)) }
                    vh.addUpdateListener { animation ->
                        controllerView?.findViewById<TextView>(R.id.tv_dcr_val)?.let { it.alpha = animation?.animatedValue as? Float ?: 0f }
                    }
                    vh.start()
                }
            }
        }
    }

    /**
     * Called by the dependency injector during injectDependencies. It may receive null, and every
     * use of presenter goes through a safe call.
     */
    @Inject
    fun injectPresenter(presenter: PlayerPresenter<PlayerView2>?) {
        this.presenter = presenter
    }

    /**
     * Builds a fresh DRM player from the URLs supplied by the presenter. A null value still
     * reaches the builder as null URIs.
     */
    override fun onDrmUrlsFetched(drmUrls: DrmUrls?) {
        Logger.d(TAG, "onDrmUrlsFetch: mu: ${drmUrls?.manifestUrl}")
        Logger.d(TAG, "onDrmUrlsFetch: lu: ${drmUrls?.licenseUrl}")
        initPlayerWithDrm(drmUrls)
    }

    /**
     * Keeps the ip from the JSON, when it is a primitive, in clientIp. A later error without an ip
     * therefore still reports the last known address. Device details take the form
     * BRAND_MODEL_SDK-n, and any failure while adding fields or tracking is logged rather than
     * thrown.
     */
    override fun sendErrorAnalytics(jsonObject: JsonObject?, props: HashMap<String, Any>) {
        jsonObject?.takeIf { jsonObject.has("ip") }?.let {
            clientIp = jsonObject.get("ip").takeIf { ip -> ip.isJsonPrimitive }?.asString }
        try {
            clientIp?.let { props["ip_address"] = it }
            props["device_details"] = "${Build.BRAND}_${Build.MODEL}_SDK-${Build.VERSION.SDK_INT}"
            props["device_id"] = getAndroidDeviceId()
            AnalyticsTracker.trackEvent("video_exo_player_error", props, this)
        } catch (ex: Exception) {
            ErrorLogger.logException(ex) }
    }

}
