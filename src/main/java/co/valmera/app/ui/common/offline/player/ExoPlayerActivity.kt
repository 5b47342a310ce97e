/*
 * Plays one ContentItem, taken from the launching intent, through ExoPlayer and reports viewing
 * progress to SubscriberUpdateService. A non-empty drmVideoUrl selects the DRM path: the Widevine
 * session manager is built on an IO coroutine, then the player is built on viewScope. Otherwise
 * initPlayer plays a stored download or an HLS stream. Both paths end with bindControllerViews,
 * bindPlayerListeners and startProgressTimer in that order, because the listeners and the timer
 * use the views and the player bound before them. Lifecycle callbacks handle pausing, extra
 * displays, picture-in-picture and fullscreen, and finishPlayback is the single teardown that
 * reports, disposes the timer, releases the player and cancels viewScope.
 */
package co.valmera.app.ui.common.offline.player

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.offline.model.ContentItem
import co.valmera.app.utils.AppConstants
import co.valmera.app.helpers.PackageChecker
import co.valmera.app.utils.StringUtils
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService
import co.valmera.app.ui.common.offline.download.OfflineDownloadManager
import co.valmera.app.ui.common.offline.playback.DrmSessionFactory
import co.valmera.app.ui.common.offline.playback.PopupMenuAdapter
import co.valmera.app.ui.common.offline.playback.SpeedOption
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.utils.RevolveTextView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ExoPlayerActivity : BaseActivity(), Player.Listener, View.OnTouchListener {

    /**
     * Filled by initSpeedOptions; the popup built in showSpeedMenu looks options up by their index
     * in this list.
     */
    private var availableSpeedList: ArrayList<SpeedOption> = arrayListOf()
    /**
     * Set by applySpeed to the chosen speed, but never below 1.
     */
    private var targetSpeed: Float = 1f
    /**
     * Null until initPlayer or initPlayerWithDrm builds it, so most callers reach it through ?.
     */
    private var playerInstance: ExoPlayer? = null
    private var downloadManager: OfflineDownloadManager? = null
    private var videoContent: ContentItem? = null
    private var isFullScreen = false
    /**
     * Set to true in onUserLeaveHint just before entering picture-in-picture and then kept in step
     * by onPictureInPictureModeChanged; onPause skips pausing while it is true.
     */
    private var pipModeEnabled = false
    /**
     * Set from onIsPlayingChanged and directly by pausePlayer/resumePlayer; the progress timer
     * counts seconds only while it is true.
     */
    private var isPlaying = false
    /**
     * Whole seconds of playback counted by the progress timer; converted to milliseconds wherever
     * it is compared with videoDuration or reported.
     */
    private var viewedSeconds: Long = 0
    /**
     * Watch limit in milliseconds, taken from durationLimit only for streaming content (-1 when
     * that is null); stays 0 otherwise.
     */
    private var videoDuration: Long = 0
    private var progressSubscription: Disposable? = null
    private var playbackFinished = false
    /**
     * True when the intent carries no PARAM_TYPE int or carries -1; it decides both the media
     * source used in initPlayer and whether events are sent.
     */
    private var isStreamingContent = true
    /**
     * Main-thread scope for the installed-package check and for the hop back after DRM setup;
     * cancelled in finishPlayback.
     */
    private val viewScope: CoroutineScope = MainScope()

    /**
     * Built in onCreate only when playback is not blocked, so it stays null on the early-return
     * path and showRestrictionDialog then shows nothing.
     */
    private var restrictionDialog: ConfirmDialogFragment? = null
    private var playControl: ImageView? = null
    private var pauseControl: ImageView? = null
    private var rewindControl: ImageView? = null
    private var forwardControl: ImageView? = null
    private var qualityControl: View? = null
    private var fullscreenControl: View? = null
    private var speedControl: View? = null
    private var backControl: View? = null
    private var videoTitle: TextView? = null
    private var speedDisplay: TextView? = null
    private var fullscreenLabel: TextView? = null
    private var remainingTimeLabel: TextView? = null
    private var seekBar: DefaultTimeBar? = null
    private var controlsView: PlayerControlView? = null
    private var showWatermark: Boolean = false
    /**
     * The option treated as current; starts as the 1X entry and is used by showSpeedMenu to
     * preselect an item.
     */
    private var activeSpeed: SpeedOption? = null
    private var speedDialog: PopupWindow? = null



    /**
     * Flashes the seek-step label and spins the pressed forward or rewind icon. The forward branch
     * needs currentPosition < duration; with no player the fallbacks compare Long.MAX_VALUE <
     * Long.MIN_VALUE, which is false, so nothing animates. The rewind branch needs currentPosition
     * > 0; with no player Long.MAX_VALUE > 0 holds, so it still animates.
     */
    private fun animateButtonPress(control: View) {
        val alphaAnim = ValueAnimator()
        // Keyframes rise from 0 to full opacity, hold, then fall back to 0, so over 1.5 s the
        // label appears once and disappears.
        alphaAnim.setFloatValues(0f, 0.3f, 0.7f, 1f, 1f, 0.7f, 0.3f, 0f)
        alphaAnim.duration = 1500

        // Elvis binds tighter than <, so each side falls back separately before the comparison is
        // made.
        if (control.id == forwardControl?.id && playerInstance?.currentPosition ?: Long.MAX_VALUE < (playerInstance?.duration
                ?: Long.MIN_VALUE)
        ) {
            // The blank icon is shown during the outward spin; createRotateAnimation swaps the
            // full icon back in when that spin ends.
            forwardControl?.setImageResource(R.drawable.ic_fforward_blank)
            forwardControl?.let {
                it.startAnimation(
                    createRotateAnimation(it, R.drawable.ic_fforward, toDegrees = 45f)
                )
            }
            // Each animation frame copies the animated value into the label's alpha; a non-Float
            // value falls back to fully transparent.
            alphaAnim.addUpdateListener {
                controlsView?.findViewById<TextView>(R.id.tv_incr_val)?.alpha =
                    it.animatedValue as? Float ?: 0f
            }
            alphaAnim.start()

        } else if (control.id == rewindControl?.id && playerInstance?.currentPosition ?: Long.MAX_VALUE > 0) {
            rewindControl?.setImageResource(R.drawable.ic_rewind_blank)
            rewindControl?.let {
                it.startAnimation(
                    createRotateAnimation(it, R.drawable.ic_rewind, toDegrees = -45f)
                )
            }
            alphaAnim.addUpdateListener {
                controlsView?.findViewById<TextView>(R.id.tv_dcr_val)?.alpha =
                    it.animatedValue as? Float ?: 0f
            }
            alphaAnim.start()

        }
    }

    /**
     * Per-view-id record of an ACTION_DOWN, so onTouch only clicks on an ACTION_UP that follows a
     * press on the same view.
     */
    private var touchPressed: MutableMap<Int, Boolean> = mutableMapOf()

    /**
     * If the download manager holds a request for videoContent.url, that request builds the source
     * with the given DRM manager and uri is ignored. Otherwise the type is inferred from the uri
     * or overrideExtension. DASH gets a Widevine MediaItem whose license comes from licenseUrl and
     * whose key set id is keyId decoded as Base64. SmoothStreaming, HLS and progressive sources
     * use uri directly. Any other type throws IllegalStateException.
     */
    fun createSource(
        uri: Uri,
        videoUrl: String?,
        licenseUrl: String?,
        keyId: String?,
        dataSourceFactory: DataSource.Factory,
        drmSessionManager: DrmSessionManager?,
        overrideExtension: String? = null
    ): MediaSource {
        // The lookup key is the content's url, not the uri argument, so a download takes
        // precedence even when uri points at the DRM stream.
        val downloadRequest = downloadManager?.getDownloadRequest(Uri.parse(videoContent?.url))
        if (downloadRequest != null) {
            return DownloadHelper.createMediaSource(downloadRequest, dataSourceFactory, drmSessionManager)
        }

        val type = Util.inferContentType(uri, overrideExtension)
        return when (type) {
            C.TYPE_DASH -> {
                println("TYPE DASH")
                // setDrmSessionForClearPeriods(true) keeps a DRM session open for unencrypted
                // periods too.
                val drmConfiguration = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(Uri.parse(licenseUrl))
                    .setKeySetId(Base64.decode(keyId, Base64.DEFAULT))
                    .build()

                MediaItem.Builder()
                    .setUri(Uri.parse(videoUrl))
                    .setDrmConfiguration(drmConfiguration)
                    .setMimeType(MimeTypes.APPLICATION_MPD)
                    .setDrmSessionForClearPeriods(true)
                    .build()
                    .let { mediaItem ->
                        DashMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem)
                    }
            }

            C.TYPE_SS ->
                SsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))

            C.TYPE_HLS ->
                HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))

            C.TYPE_OTHER ->
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))

            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }


    /**
     * Reads a JSON array of package names from the private "blocked_packages" preferences. A
     * missing or empty value skips the check, and a parse failure is only logged to Crashlytics,
     * so no check runs. Called from onCreate and from every onResume, so the check repeats each
     * time the screen comes back.
     */
    private fun loadBlockedPackages() {
        val prefs = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE)
        val json = prefs.getString("packages", null)
        if (!json.isNullOrEmpty()) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val list: ArrayList<String> = Gson().fromJson(json, type)
                onBlockedPackagesFetched(list)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(
                    e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184"
                )
            }
        }
    }

    /**
     * The check runs inside viewScope, and the listener gets that same scope, so results that
     * arrive after finishPlayback cancels it are ignored.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        viewScope.launch {
            PackageChecker(this@ExoPlayerActivity).checkPackages(
                blockedPackages, HarmfulAppsListener(this, this@ExoPlayerActivity)
            )
        }
    }

    /**
     * Math.random() is in [0, 1), so the result is in 7..106; it is the base id for the speed
     * popup's item views.
     */
    private fun randomPopupId(): Int {
        return 7 + (Math.random() * 100).toInt()
    }

    /**
     * When the scope is still active and the list is non-empty, it logs a "recording" analytics
     * event with the joined names, pauses playback and shows a non-cancelable dialog listing the
     * apps. Its only button finishes the activity, and onDestroy then runs finishPlayback.
     */
    class HarmfulAppsListener(
        private val scope: CoroutineScope,
        private val activity: ExoPlayerActivity
    ) : PackageChecker.PackageCheckListener {
        override fun onHarmfulPackagesFound(harmfulPackageNames: List<String>) {
            if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
                FirebaseAnalytics.getInstance(activity).logEvent(
                    "recording",
                    Bundle().apply { putString("app_name", harmfulPackageNames.joinToString()) })
                activity.pausePlayer()
                AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage(
                    activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(
                        "\n"
                    )
                )
                    .setCancelable(false).setPositiveButton(R.string.okay) { di, _ ->
                        di?.dismiss()
                        activity.finish()
                    }.show()
            }
        }
    }


    /**
     * Returns 0 when the key is absent; onResume passes the value to ViewUtils.isEnabled to decide
     * whether a second display blocks playback.
     */
    private fun readRestrictScreenCastPref(): Int {
        return getSharedPreferences(
            "valmera_prefs", Context.MODE_PRIVATE
        ).getInt("restrict_screen_cast", 0)
    }

    /**
     * Rotates the view about its centre from fromDegrees to toDegrees over duration ms,
     * accelerating. When that ends it sets imageId and rotates back over startOffset ms, so
     * startOffset acts as the return duration rather than a delay. With the defaults and toDegrees
     * 45, the icon turns to 45° in 200 ms, switches to the full icon, then returns to 0° in 100
     * ms.
     */
    private fun createRotateAnimation(
        view: ImageView,
        @DrawableRes imageId: Int,
        duration: Long = 200,
        startOffset: Long = 100,
        fromDegrees: Float = 0f,
        toDegrees: Float
    ): Animation {
        val rotateAnimation = RotateAnimation(
            fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.duration = duration
        // fillAfter holds the end angle so the icon does not snap back before the return animation
        // starts.
        rotateAnimation.fillAfter = true
        rotateAnimation.interpolator = AccelerateInterpolator()

        rotateAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Rotate back and restore the full icon
                val backAnim = RotateAnimation(
                    toDegrees, fromDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                )
                backAnim.duration = startOffset
                backAnim.fillAfter = true
                view.setImageResource(imageId)
                view.startAnimation(backAnim)
            }
        })

        return rotateAnimation
    }


    /**
     * Seven fixed speeds from 0.5x to 2.5x. Index 1 (1.00, "1X NORMAL") becomes activeSpeed, which
     * showSpeedMenu matches to preselect its item.
     */
    private fun initSpeedOptions() {
        availableSpeedList = arrayListOf()
        availableSpeedList.add(SpeedOption(0.5f, "0.5X"))
        availableSpeedList.add(SpeedOption(1.00f, "1X NORMAL"))
        availableSpeedList.add(SpeedOption(1.25f, "1.25X"))
        availableSpeedList.add(SpeedOption(1.50f, "1.5X"))
        availableSpeedList.add(SpeedOption(2.00f, "2X"))
        availableSpeedList.add(SpeedOption(2.25f, "2.25X"))
        availableSpeedList.add(SpeedOption(2.50f, "2.5X"))
        activeSpeed = availableSpeedList.getOrNull(1)
    }


    /**
     * Sticky immersive mode on API 19 and later, otherwise only the status-bar fullscreen flag.
     * Also called from onWindowFocusChanged to reapply the flags when focus returns.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            setImmersiveMode()
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Does nothing unless watch or view tracking is YES. Otherwise Observable.timer(1s).repeat()
     * ticks about once a second on the main thread. On each tick it pauses if playback is blocked,
     * and while playing it adds one to viewedSeconds and to a local counter capped at 6. It shows
     * the restriction dialog once viewed time reaches the limit, and sends the view events on the
     * playing tick where the counter reaches 5.
     */
    private fun startProgressTimer() {
        progressSubscription?.dispose()
        var seconds = 0
        val needsWatchTracking = videoContent?.watchTrackingStatus == AppConstants.YesNo.YES.value
        val needsViewTracking = videoContent?.viewTrackingStatus == AppConstants.YesNo.YES.value

        if (!needsWatchTracking && !needsViewTracking) return

        progressSubscription = Observable.timer(1, TimeUnit.SECONDS).repeat()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (isScreenRestricted()) {
                    pausePlayer()
                }
                if (isPlaying) {
                    viewedSeconds++
                    if (seconds <= 5) seconds += 1
                }
                if (videoContent?.watchTrackingStatus == AppConstants.YesNo.YES.value) {
                    // Example: videoDuration 60000 and 60 viewed seconds gives 60000 − 60000 = 0,
                    // so the dialog shows. With videoDuration −1 or 0 this holds from the first
                    // tick.
                    if (videoDuration - TimeUnit.SECONDS.toMillis(viewedSeconds) <= 0) {
                        showRestrictionDialog()
                    }
                }
                if (isPlaying && seconds == 5 && videoContent?.viewTrackingStatus == AppConstants.YesNo.YES.value) {
                    // View events are sent only for streaming content, even when view tracking is
                    // YES.
                    if (isStreamingContent) {
                        sendViewEvent()
                        sendOfflineViewEvent()
                    }
                }
            }
    }

    /**
     * Depends on bindControllerViews having run first, since every control used here is read from
     * the fields it fills; showSpeedMenu returns early when speedControl is null.
     */
    private fun bindPlayerListeners() {
        playerInstance?.addListener(this)
        findViewById<PlayerView>(R.id.player_view).apply {
            visibility = View.VISIBLE
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

        showSpeedMenu()

        // The popup is placed at the bottom of the window that holds the progress bar, and the
        // controller is hidden so the two do not overlap.
        speedControl?.setOnClickListener {
            speedDialog?.showAtLocation(
                controlsView?.findViewById<View>(R.id.exo_progress), Gravity.BOTTOM, 0, 0
            )
            controlsView?.hide()
        }
        fullscreenControl?.setOnClickListener {
            setFullscreen(!isFullScreen)
        }
        backControl?.setOnClickListener { finishPlayback() }
        // Rewind and forward use onTouch rather than click listeners, so the press animation
        // starts before performClick triggers the control's own action.
        rewindControl?.setOnTouchListener(this@ExoPlayerActivity)
        forwardControl?.setOnTouchListener(this@ExoPlayerActivity)
    }

    /**
     * Builds the player for content without a DRM URL. An unrecognised abr_algorithm extra shows a
     * toast and finishes. For streaming content the source comes only from a stored download
     * request for videoContent.url through the read-only cache factory; with no request
     * mediaSource is null and the player gets no media. Otherwise videoContent.url is played as
     * HLS over the HTTP data source factory.
     */
    private fun initPlayer(intent: Intent?) {
        if (isStreamingContent) {
            videoDuration = videoContent?.durationLimit ?: -1L
        }

        // An absent extra counts as "default", giving adaptive track selection.
        val trackSelectionFactory: ExoTrackSelection.Factory? = when (intent?.getStringExtra(
            "abr_algorithm"
        )) {
            "default", null -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        val factory = (application as ValmeraApplication).buildRenderersFactory(
            intent?.getBooleanExtra(
                "prefer_extension_decoders", false
            ) ?: false
        )

        // The !! holds because every branch above either yields a factory or returns.
        val trackSelector = DefaultTrackSelector(this, trackSelectionFactory!!)

        val defaultExoPlayer =
            ExoPlayer.Builder(this, factory).setTrackSelector(trackSelector).build()

        playerInstance?.release()
        playerInstance = defaultExoPlayer
        playerInstance!!.playWhenReady = true
        findViewById<PlayerView>(R.id.player_view).player = playerInstance

        (application as ValmeraApplication).setContentToken(videoContent?.contentToken ?: "")
        (application as ValmeraApplication).setContentFlag(
            if (videoContent?.contentFlag?.let { ViewUtils.isEnabled(it) } == true) 1 else 0
        )
        (application as ValmeraApplication).setContentTypeId(videoContent?.contentTypeId ?: 0)
        val dataSourceFactory: DataSource.Factory =
            (application as ValmeraApplication).buildReadOnlyCacheDataSourceFactory()
        val httpDataSourceFactory =
            (application as ValmeraApplication).buildHttpDataSourceFactory()

        val mediaSource: MediaSource? = if (isStreamingContent) {
            val downloadRequest = downloadManager?.getDownloadRequest(Uri.parse(videoContent?.url))
            downloadRequest?.let {
                DownloadHelper.createMediaSource(
                    it, dataSourceFactory
                )
            }
        } else {
            HlsMediaSource.Factory(httpDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(videoContent?.url)))
        }

        isFullScreen = false
        mediaSource?.let {
            defaultExoPlayer.setMediaSource(it)
            defaultExoPlayer.prepare()
            // Seeking after prepare resumes from lastSeek, or from the start when it is null.
            defaultExoPlayer.seekTo(videoContent?.lastSeek ?: 0L)
        }

        bindControllerViews()
        bindPlayerListeners()
        startProgressTimer()
    }



    /**
     * Reads the custom controls inside exo_controller. Any id missing from the layout leaves its
     * field null, and later uses are null-safe. It then sets the title and a 1X speed label and
     * hides the remaining-time and quality controls.
     */
    private fun bindControllerViews() {
        val playerView = findViewById<PlayerView>(R.id.player_view)
        controlsView = playerView.findViewById(R.id.exo_controller)

        playControl = controlsView?.findViewById(R.id.exo_play)
        pauseControl = controlsView?.findViewById(R.id.exo_pause)
        rewindControl = controlsView?.findViewById(R.id.exo_rew)
        forwardControl = controlsView?.findViewById(R.id.exo_ffwd)

        fullscreenControl = controlsView?.findViewById(R.id.ll_fullscreen)
        seekBar = controlsView?.findViewById(R.id.exo_progress)
        backControl = controlsView?.findViewById(R.id.iv_back)

        qualityControl = controlsView?.findViewById(R.id.ll_quality)
        speedControl = controlsView?.findViewById(R.id.ll_speed)
        videoTitle = controlsView?.findViewById(R.id.tv_video_title)
        remainingTimeLabel = controlsView?.findViewById(R.id.tv_left_time)
        fullscreenLabel = controlsView?.findViewById(R.id.tv_fullscreen_state)
        speedDisplay = controlsView?.findViewById(R.id.tv_speed)

        videoTitle?.text = videoContent?.title
        speedDisplay?.text = getString(R.string.speed, "1X")

        remainingTimeLabel?.visibility = ViewUtils.getVisibility(false)
        qualityControl?.visibility = ViewUtils.getVisibility(false)

        playerView.useController = true
    }

    /**
     * Chooses the track selection on the calling thread, builds the DRM session manager on
     * Dispatchers.IO, then builds the player inside viewScope on the main thread. A null contentId
     * leaves the session manager null. The IO scope is not tied to viewScope, but once viewScope
     * is cancelled the inner launch does not run, so no player is built after teardown.
     */
    private fun initPlayerWithDrmCapabilities() {
        if (isStreamingContent) {
            videoDuration = videoContent?.durationLimit ?: -1L
        }

        val trackSelectionFactory: ExoTrackSelection.Factory = when (intent?.getStringExtra(
            "abr_algorithm"
        )) {
            "default", null -> AdaptiveTrackSelection.Factory()
            "random" -> RandomTrackSelection.Factory()
            else -> {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            val drmSessionManager = videoContent?.contentId?.let { contentId ->
                DrmSessionFactory.createDrmSessionManager(
                    contentId,
                    videoContent?.drmVideoUrl,
                    videoContent?.licenseUrl,
                    videoContent?.assetId ?: ""
                )
            }

            viewScope.launch {
                initPlayerWithDrm(drmSessionManager, trackSelectionFactory)
            }
        }
    }

    /**
     * Builds the source through createSource with drmVideoUrl and the DRM fields, and uses a media
     * source factory whose DRM provider returns sessionManager. Seek forward and back are set to
     * 10 s. It then follows the same bind and timer order as initPlayer.
     */
    private fun initPlayerWithDrm(
        sessionManager: DrmSessionManager?, trackSelectionFactory: ExoTrackSelection.Factory
    ) {
        val factory = (application as ValmeraApplication).buildRenderersFactory(
            intent?.getBooleanExtra(
                "prefer_extension_decoders", false
            ) ?: false
        )

        val dataSourceFactory: DataSource.Factory =
            (application as ValmeraApplication).buildReadOnlyCacheDataSourceFactory()

        val mediaSource = createSource(
            Uri.parse(videoContent?.drmVideoUrl),
            videoContent?.drmVideoUrl,
            videoContent?.licenseUrl,
            videoContent?.assetId,
            dataSourceFactory,
            sessionManager
        )

        // The provider lambda runs only when the factory asks for a DRM manager, so the non-null
        // assertion is checked then, not at construction.
        val mediaSourceFactory =
            DefaultMediaSourceFactory(dataSourceFactory).setDrmSessionManagerProvider {
                sessionManager!!
            }

        val trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        // Seek forward and back by 10 seconds
        playerInstance?.release()
        playerInstance = ExoPlayer.Builder(this, factory).setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .setSeekForwardIncrementMs(10000)
            .setSeekBackIncrementMs(10000).build()

        playerInstance!!.playWhenReady = true
        findViewById<PlayerView>(R.id.player_view).player = playerInstance

        playerInstance!!.setMediaSource(mediaSource)
        isFullScreen = false
        playerInstance!!.prepare()
        playerInstance!!.seekTo(videoContent?.lastSeek ?: 0L)

        bindControllerViews()
        bindPlayerListeners()
        startProgressTimer()

    }

    /**
     * Sets isPlaying directly, so the progress timer stops counting at once instead of waiting for
     * onIsPlayingChanged.
     */
    private fun pausePlayer() {
        findViewById<RevolveTextView>(R.id.rotationView).stopRevolving()
        playerInstance?.playWhenReady = false
        isPlaying = false
    }


    /**
     * Type 1 event. PARAM_COUNT is viewCount − 1 (viewCount 3 gives 2; null gives 0), and
     * PARAM_OFFLINE_VIEW is offlineViews + 1 (null gives 1).
     */
    private fun sendViewEvent() {
        val viewIntent = Intent(this, SubscriberUpdateService::class.java)
        viewIntent.putExtra("PARAM_TYPE", 1)
        viewIntent.putExtra(
            "PARAM_ID",
            videoContent?.contentId
        )
        viewIntent.putExtra(
            "PARAM_TIME_STAMP",
            StringUtils.getCurrentTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        )
        viewIntent.putExtra(
            "PARAM_COUNT",
            (videoContent?.viewCount ?: 1) - 1
        )
        viewIntent.putExtra(
            "PARAM_OFFLINE_VIEW",
            (videoContent?.offlineViews ?: 0) + 1
        )

        startService(viewIntent)
    }

    /**
     * Type 2 event. PARAM_DURATION is the remaining limit in ms: 600000 with 90 viewed seconds
     * gives 600000 − 90000 = 510000. PARAM_CURRENT_WATCH_DURATION adds the viewed ms to the stored
     * watchedDuration. PARAM_LAST_SEEK is the current position, or null with no player.
     */
    private fun sendWatchEvent() {
        val watchIntent = Intent(this, SubscriberUpdateService::class.java)
        watchIntent.putExtra("PARAM_TYPE", 2)
        watchIntent.putExtra(
            "PARAM_ID",
            videoContent?.contentId
        )
        watchIntent.putExtra(
            "PARAM_TIME_STAMP",
            StringUtils.getCurrentTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        )

        watchIntent.putExtra(
            "PARAM_DURATION",
            videoDuration - TimeUnit.SECONDS.toMillis(viewedSeconds)
        )
        watchIntent.putExtra(
            "PARAM_CURRENT_WATCH_DURATION",
            (videoContent?.watchedDuration ?: 0L) + TimeUnit.SECONDS.toMillis(viewedSeconds)
        )
        watchIntent.putExtra(
            "PARAM_LAST_SEEK", playerInstance?.currentPosition
        )

        startService(watchIntent)
    }

    /**
     * Pauses first, then for streaming content sends a watch event when watch tracking is YES or a
     * stop event otherwise, so the position reported is taken after the pause. Reached from back,
     * the restriction dialog and onDestroy; only the first call takes effect.
     */
    private fun finishPlayback() {
        if (playbackFinished) return
        playbackFinished = true
        pausePlayer()
        if (isStreamingContent) {
            if (videoContent?.watchTrackingStatus == AppConstants.YesNo.YES.value) sendWatchEvent() else sendStopEvent()
        }
        progressSubscription?.dispose()
        playerInstance?.release()
        setResult(RESULT_OK, Intent())
        viewScope.cancel()
        finish()
    }

    /**
     * Type 3 event carrying only the id, timestamp and current position.
     */
    private fun sendStopEvent() {
        val stopIntent = Intent(this, SubscriberUpdateService::class.java)
        stopIntent.putExtra("PARAM_TYPE", 3)
        stopIntent.putExtra(
            "PARAM_ID",
            videoContent?.contentId
        )
        stopIntent.putExtra(
            "PARAM_TIME_STAMP",
            StringUtils.getCurrentTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        )
        stopIntent.putExtra(
            "PARAM_LAST_SEEK", playerInstance?.currentPosition
        )

        startService(stopIntent)
    }

    /**
     * Type 5 event carrying the same offline view count (offlineViews + 1) that sendViewEvent
     * sends.
     */
    private fun sendOfflineViewEvent() {
        val viewIntent = Intent(this, SubscriberUpdateService::class.java)
        viewIntent.putExtra("PARAM_TYPE", 5)
        viewIntent.putExtra(
            "PARAM_ID",
            videoContent?.contentId
        )
        viewIntent.putExtra(
            "PARAM_OFFLINE_VIEW",
            (videoContent?.offlineViews ?: 0) + 1
        )

        startService(viewIntent)
    }

    /**
     * IMMERSIVE_STICKY lets a swipe reveal the bars for a moment, after which they hide again
     * without focus changing.
     */
    @TargetApi(19)
    private fun setImmersiveMode() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Ignores null. It applies the option's speed to the player, sets targetSpeed to the larger of
     * 1 and the speed (0.5 gives 1, 2.25 gives 2.25), and shows the label's first word ("1X
     * NORMAL" gives "1X").
     */
    private fun applySpeed(speedOption: SpeedOption?) {
        if (speedOption != null) {
            val multiplier = speedOption.speed
            val speedParams = multiplier?.let { PlaybackParameters(it.toFloat()) }
            playerInstance?.setPlaybackParameters(speedParams!!)
            val speed = speedOption.speed ?: 1f
            targetSpeed = if (speed <= 1f) 1f else speed
            val newSpeed = speedOption.label?.split(" ")?.getOrNull(0)
            speedDisplay?.text = getString(R.string.speed, newSpeed)

            activeSpeed = speedOption
        }
    }


    /**
     * Builds a full-width, focusable popup with one text item per speed; each item's id is
     * randomID + index. The adapter gets an index-to-option lookup, applySpeed, the same base id
     * and the popup. After building, the item matching activeSpeed is clicked so the adapter
     * handles the current speed as if it had been tapped. The popup is rebuilt each time
     * bindPlayerListeners runs.
     */
    private fun showSpeedMenu() {
        if (speedControl == null) return

        val inflater = LayoutInflater.from(this)
        val speedPopupLayout = inflater.inflate(R.layout.horizontal_popup_menu, null)
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        speedDialog = PopupWindow(speedPopupLayout, width, height, true)
        speedDialog?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val randomID = randomPopupId()
        val speedClickListener = PopupMenuAdapter(
            { index: Int -> availableSpeedList.getOrNull(index) }, ::applySpeed, randomID, speedDialog
        )

        speedPopupLayout.findViewById<LinearLayout>(R.id.menu_container)?.removeAllViews()
        var firstSelectedView: View? = null
        availableSpeedList.forEachIndexed { index, obj ->
            val view = inflater.inflate(
                R.layout.menu_item_simple_tv,
                speedPopupLayout.findViewById<LinearLayout>(R.id.menu_container),
                false
            )
            // The same base goes to PopupMenuAdapter with the index lookup, so each view id maps
            // back to its list position.
            view.id = randomID + index
            (view as? TextView)?.text = obj.label
            view.setOnClickListener(speedClickListener)
            speedPopupLayout.findViewById<LinearLayout>(R.id.menu_container)?.addView(view)

            // Equality with activeSpeed picks the preselected item; if nothing matches, no item is
            // clicked.
            if (obj == activeSpeed)
                firstSelectedView = view
        }
        firstSelectedView?.performClick()
    }

    /**
     * Pausing and disposing the timer stop further ticks from showing the dialog again. The dialog
     * is shown only when it exists and is not already visible. Its positive button ends playback;
     * the negative button does nothing, so the player stays paused.
     */
    private fun showRestrictionDialog() {
        pausePlayer()
        progressSubscription?.dispose()

        restrictionDialog?.let { dialog ->
            if (!dialog.isVisible) {
                dialog.setListener(object : ConfirmCallback {
                    override fun onConfirm() {
                        dialog.dismiss()
                        finishPlayback()
                    }

                    override fun onCancel() {
                        // no-op
                    }
                })
                dialog.show(supportFragmentManager, ConfirmDialogFragment.TAG)
            }
        }
    }

    /**
     * Sets isPlaying at once so the timer starts counting on its next tick.
     */
    private fun resumePlayer() {
        findViewById<RevolveTextView>(R.id.rotationView).startRevolving()
        playerInstance?.playWhenReady = true
        isPlaying = true
    }

    /**
     * Both branches give the player view MATCH_PARENT (−1) in both directions. They differ only in
     * window flags, action bar visibility, the orientation lock, the icon and the label.
     */
    private fun setFullscreen(fullscreen: Boolean) {
        isFullScreen = fullscreen

        // Get the fullscreen button view
        val iconView = controlsView?.findViewById<ImageView>(R.id.iv_fullscreen)

        if (isFullScreen) {
            // Switch to exit fullscreen icon
            iconView?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.exo_controls_fullscreen_exit)
            )

            val params = ConstraintLayout.LayoutParams(-1, -1)

            supportActionBar?.hide()
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            findViewById<PlayerView>(R.id.player_view).layoutParams = params
            // Locking landscape raises a configuration change, and onConfigurationChanged calls
            // this again with the same value, which requests the orientation already in force.
            setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            )
            isFullScreen = true
            fullscreenLabel?.text = getString(R.string.exit_fullscreen)

        } else {
            // Switch to enter fullscreen icon
            iconView?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.exo_controls_fullscreen_enter)
            )

            val params = ConstraintLayout.LayoutParams(
                -1, -1
            )

            window.setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            )
            supportActionBar?.show()

            findViewById<PlayerView>(R.id.player_view).layoutParams = params
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            isFullScreen = false
            fullscreenLabel?.text = getString(R.string.fullscreen)

        }
    }


    override fun onBackPressed() {
        finishPlayback()
    }

    /**
     * Fullscreen follows the new orientation. With system auto-rotate on, the orientation lock set
     * by setFullscreen is released to the sensor so the user can rotate back.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        isFullScreen = isLandscape
        setFullscreen(isFullScreen)

        // With auto-rotation on, let the sensor decide the orientation again
        val isAutoRotateEnabled = Settings.System.getInt(
            this.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0
        ) == 1

        if (isAutoRotateEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }

        super.onConfigurationChanged(newConfig)
    }

    /**
     * FLAG_SECURE is set before anything is shown, so the window is excluded from screenshots and
     * from non-secure displays. If playback is blocked it shows the dialog and returns before any
     * player, dialog or download manager is set up. Otherwise the DRM path is chosen when
     * drmVideoUrl is non-empty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        )

        setContentView(R.layout.exoplayer_activity)
        videoContent = intent?.getSerializableExtra("PARAM_CONTENT") as? ContentItem

        if (isScreenRestricted()) {
            showScreenRestriction()
            return
        }
        restrictionDialog = ConfirmDialogFragment.newInstance(
            "",
            getString(R.string.ok),
            resources.getString(R.string.video_restriction_title),
            resources.getString(R.string.video_restriction_text)
        )

        downloadManager = (application as ValmeraApplication).getOfflineDownloadManager()
        // A missing PARAM_TYPE reads as −1, so content counts as streaming unless a type was
        // passed.
        isStreamingContent =
            getIntent().getIntExtra("PARAM_TYPE", -1) == -1
        showWatermark =
            getIntent().getIntExtra(
                "PARAM_WATERMARK", 0
            ) == AppConstants.YesNo.YES.value

        initSpeedOptions()
        hideSystemUi()
        if (showWatermark) {
            Glide.with(this).load(R.mipmap.ic_launcher)
                .into(findViewById<AppCompatImageView>(R.id.iv_exo_watermark))
        }

        if (ViewUtils.isNotEmpty(videoContent?.drmVideoUrl)) {
            initPlayerWithDrmCapabilities()
        } else {
            initPlayer(getIntent())
        }

        // Runs after the player is started, so a later match pauses playback that has already
        // begun.
        loadBlockedPackages()
    }


    override fun onDestroy() {
        finishPlayback()
        super.onDestroy()
    }

    /**
     * Keeps the field matched to the player's real state, including buffering and end of media.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying = isPlaying
    }

    /**
     * The new intent's extras are used only for the ABR and decoder choice in initPlayer;
     * videoContent is not read again from the new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (ViewUtils.isNotEmpty(videoContent?.drmVideoUrl)) {
            initPlayerWithDrmCapabilities()
        } else {
            initPlayer(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // In picture-in-picture the activity is paused but still visible, so playback continues.
        if (!pipModeEnabled) {
            pausePlayer()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean, newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipModeEnabled = isInPictureInPictureMode
        // Controls are hidden inside the small picture-in-picture window and return when it is
        // expanded.
        findViewById<PlayerView>(R.id.player_view).useController = !isInPictureInPictureMode
    }

    /**
     * Only prints the message; nothing retries or closes the screen, so the player stays in its
     * error state.
     */
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        val errorMessage = "errorListener: ${error.message}"
        println(errorMessage)
    }

    /**
     * With more than one display and the cast restriction enabled, it pauses and shows the cast
     * dialog without resuming. If playback is blocked it pauses, marks pausedForDisplay and shows
     * the blocked dialog. Otherwise it dismisses both dialogs, rebuilds the player if an earlier
     * resume paused it, and resumes. The package check runs on every path.
     */
    override fun onResume() {
        super.onResume()
        val displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        if (displayManager.displays.size > 1) {
            val restrictionStatus = readRestrictScreenCastPref()
            if (ViewUtils.isEnabled(restrictionStatus)) {
                pausePlayer()
                showScreenCastRestriction()
            }
        } else if (isScreenRestricted()) {
            pausedForDisplay = true
            pausePlayer()
            showScreenRestriction()
        } else {
            hideScreenRestriction()
            hideScreenCastRestriction()

            if (pausedForDisplay) {
                pausedForDisplay = false
                if (ViewUtils.isNotEmpty(videoContent?.drmVideoUrl)) {
                    initPlayerWithDrmCapabilities()
                } else {
                    initPlayer(getIntent())
                }
            }
            resumePlayer()
        }
        loadBlockedPackages()
    }

    /**
     * When leaving picture-in-picture ends in a stop, streaming content with watch tracking
     * reports its progress here, since finishPlayback may not run.
     */
    override fun onStop() {
        super.onStop()
        pausePlayer()

        if (isStreamingContent && pipModeEnabled) {
            val needsWatchTracking = videoContent?.watchTrackingStatus == AppConstants.YesNo.YES.value
            if (needsWatchTracking) {
                sendWatchEvent()
            }
        }
    }

    /**
     * ACTION_DOWN is consumed, so the following events reach this listener too. An ACTION_UP after
     * a recorded press clears it, animates and then clicks. Other actions such as MOVE or CANCEL
     * return false and leave the record in place.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                v?.let { touchPressed[it.id] = true }
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (v != null && touchPressed[v.id] == true) {
                    touchPressed[v.id] = false
                    animateButtonPress(v)
                    v.performClick()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Enters 2:1 picture-in-picture on API 26+ when the device supports it. pipModeEnabled is set
     * before the call so the onPause that follows does not pause playback.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                val aspectRatio = Rational(2, 1)
                val pipParams = PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build()
                pipModeEnabled = true
                enterPictureInPictureMode(pipParams)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Set when onResume pauses for a blocked state, so the next unblocked resume rebuilds the
     * player before resuming.
     */
    private var pausedForDisplay: Boolean = false

    companion object {

        /**
         * A null contentType or watermarkEnabled is stored as a null extra, so getIntExtra returns
         * its default: −1 (streaming) or 0 (no watermark).
         */
        fun createIntent(
            context: Context,
            content: ContentItem,
            contentType: Int?,
            watermarkEnabled: Int?
        ): Intent {
            return Intent(context, ExoPlayerActivity::class.java).putExtra(
                "PARAM_CONTENT", /* value = */ content
            ).putExtra("PARAM_TYPE", /* value = */ contentType)
                .putExtra("PARAM_WATERMARK", /* value = */ watermarkEnabled)

        }

    }

}
