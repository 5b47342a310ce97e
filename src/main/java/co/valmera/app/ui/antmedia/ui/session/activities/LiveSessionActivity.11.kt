package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.databinding.ActivityLiveSessionBinding
import co.valmera.app.ui.antmedia.player.TrackSelectionFactory
import co.valmera.app.ui.antmedia.ui.session.popup.BitratePopupMenu
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.timer.SessionInfoTimer
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), HMSUpdateListener, MediaSourceFactory, Player.Listener,
    View.OnClickListener {

    private var mMicMuted: Boolean = false

    var cameraSwitching: Boolean = false
    var classStarted : Boolean = false
    var chatOpen: Boolean = false

    private var mConnected: Boolean = false
    private var mEnded: Boolean = false
    private lateinit var trackSelector: DefaultTrackSelector
    private var mErrorMessageSnackBar: Snackbar? = null

    var elapsedTime = 0L
    var currentTimeMillis = 0L
    private var sessionMode: String? = null
    var isAudioOnly: Boolean = false
    var isScreenSharing: Boolean = false

    private var entityType: String? = null

    private var activityInFront: Boolean = false
    private var recoveryRetryCount: Int = 0
    var appTime: TextView? = null
    var seekPositionMs = 0L
    var currentTime: TextView? = null
    var totalTime: TextView? = null

    var leftLayout: LinearLayout? = null
    var llControls: LinearLayout? = null
    var ctaOneTitle : TextView? = null
    var ctaTwoTitle : TextView? = null

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    var sessionDurationInMillis : Long = 0L

    var viewMode = 1

    private var logs = mutableListOf<String>()

    private var mInternetMenu: androidx.appcompat.app.AlertDialog? = null

    private var chatInternetMenu: androidx.appcompat.app.AlertDialog? = null

    private var internetMenu: androidx.appcompat.app.AlertDialog? = null

    lateinit var mediaProjectionManager: MediaProjectionManager

    private var mServiceConnection: ServiceConnection? = null

    private var canBack = false
    var isHandRaised = false


    private var binding: ActivityLiveSessionBinding? = null

    //ExoPlayer
    private var lastQualityIndex = -1


    private lateinit var mLiveSessionViewModel : LiveSessionViewModel

    private var currentIndex = -1

    private var sessionInfoTimer: SessionInfoTimer? = null
    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var isPlayerInitialised = false
    private var exoPlayerUrl = ""

    private var streamName = ""

    /**
     * Timeout in milliseconds, 7000 ms = 7 s.
     */
    private var timeoutMillis: Long = 7000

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
                binding?.loadingLayout?.visibility = View.GONE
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
                            {}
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

            // Moves playback to the next item and to that item's default position.
            private fun skipToNextItem(activity: LiveSessionActivity) {
                activity.simpleExoplayer.let {
                    it.next()
                    it.seekToDefaultPosition()
                }
            }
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
                // The skip is posted with runOnUiThread so the player is accessed from the UI
                // thread.
                runOnUiThread { skipToNextItem(this@LiveSessionActivity) }
            }
        })
    }
}
