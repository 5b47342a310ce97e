package co.valmera.app.ui.antmedia.ui.session.activities

import android.animation.ObjectAnimator
import android.content.ServiceConnection
import android.graphics.Path
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.isValid
import co.valmera.app.ui.common.utils.show
import co.valmera.app.ui.live.events.PlaybackStartedEvent
import co.valmera.app.ui.live.session.screen.manager.SessionManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.DisplayUtils
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import org.webrtc.RendererCommon

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {
    private var binding: LiveSessionBinding? = null

    private var serviceConnection: ServiceConnection? = null

    private var currentIndex: Int = -1
    private var countDownTimer: CountDownTimer? = null
    private var isCameraEnabled = false
    private var selectedIndex: Int = -1

    private var streamType = "HLS"
    private var batchCode: String = ""

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var classId = -1
    private var sessionTitle = ""
    private var isTutor = false
    private var sessionStartTime: Long = 0
    private var durationLimit: Long = 0
    private var isHandRaised = false
    private var isScreenSharing = false
    private var timeoutMillis: Long = 7000
    private var micMuted: Boolean = false

    private var dialog: androidx.appcompat.app.AlertDialog? = null
    private var confirmDialog: ConfirmDialog? = null

    @Inject
    lateinit var preferenceManager: SchedulerProvider

    private var bottomControlsLayout: LinearLayout? = null
    private var showcaseCta1Text: TextView? = null
    private var secondaryText: TextView? = null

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
            dismissSnackbar()
        }
    }

    fun applyExistingData(data: ExistingData) {
        sessionStartTime = data.expectedDuration
        // The limit is always the value from the session data plus 300. For example, an expected
        // duration of 3600 gives 3900.
        durationLimit = sessionStartTime + 300L
        isScreenSharing = data.isWeb() == 1
        isHandRaised = data.isSchedule() == 1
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
            setConnected(true)
            triggerRefreshPollCount()
            triggerHideLoading()

            binding?.llLoader?.visibility = View.GONE
            binding?.tvLoaderMessage?.visibility = View.GONE
            getLiveSessionState()?.dismiss()
            triggerStartSession()
            // The event is posted last, so listeners see the loader hidden and the session
            // started.
            SessionManager.getInstance().eventBus().post(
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
            observePollCountVisibility(it)
        }

        mLiveSessionViewModel.createdPollDataLiveData.observe(this) {
            observeLiveDataEvents(it)
        }
        mLiveSessionViewModel.handRaiseAcceptStatus.observe(this) {
            observeHandRaiseEvents(it)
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
        // The camera flag is set before the countdown starts.
        isCameraEnabled = true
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

}
