package co.valmera.app.ui.antmedia.ui.session.activities

import android.net.Uri
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import live.hms.video.sdk.HMSUpdateListener
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.OnViewInflateListener
import me.toptas.fancyshowcase.FancyShowCaseView

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {
    var helper: FancyShowCaseQueue? = null
    var isActivityVisible = false
    var isTutor = false
    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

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
                    override fun a(view: View) {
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
                    override fun a(view: View) {
                        var title = getString(R.string.openvidu_showcase_tutor_rotate_title)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_rotate_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_rotate_desc2)
                        var next = getString(R.string.label_next)
                        showTourStep(view, title, desc1, desc2, null, next, null, onNextClickListener)
                    }
                }
                showShowcaseView(binding?.icLiveSessionMenu?.ivLiveSessionRotateScreen, getString(R.string.openvidu_showcase_tutor_rotate_id), tutorRotateStep, fancyShowCaseQuickConfig)

                val tutorChatStep = object : OnViewInflateListener {
                    override fun a(view: View) {
                        var chat = getString(R.string.chat)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_chat_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_chat_desc2)
                        var next = getString(R.string.label_next)
                        showTourStep(view, chat, desc1, desc2, null, next, null, onNextClickListener)
                    }
                }
                showShowcaseView(binding?.tvShowChats, getString(R.string.openvidu_showcase_tutor_chat_id), tutorChatStep, fancyShowCaseQuickConfig)

                val tutorSignalStep = object : OnViewInflateListener {
                    override fun a(view: View) {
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
                    override fun a(view: View) {
                        var room = getString(R.string.room)
                        var desc1 = getString(R.string.openvidu_showcase_tutor_room_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_tutor_room_desc2)
                        var finish = getString(R.string.finish)
                        showTourStep(view, room, desc1, desc2, null, finish, null, onNextClickListener)
                    }
                }
            } else {
                var studentOverviewStep = object : OnViewInflateListener {
                    override fun a(view: View) {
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
                    override fun a(view: View) {
                        var chat = getString(R.string.chat)
                        var desc1 = getString(R.string.openvidu_showcase_student_chat_desc1)
                        var desc2 = getString(R.string.openvidu_showcase_student_chat_desc2)
                        var next = getString(R.string.label_next)
                        showTourStep(view, chat, desc1, desc2, null, next, null, onNextClickListener)
                    }
                }
                showShowcaseView(binding?.tvShowChats, getString(R.string.openvidu_showcase_student_chat_id), studentChatStep, fancyShowCaseQuickConfig)
                var studentSignalStep = object : OnViewInflateListener {
                    override fun a(view: View) {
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
            helper?.b(
                FancyShowCaseView.a(this@LiveSessionActivity).c(R.layout.fancyshowcase_template, listener).j(view)
                    .l(id).k(type).g(true).b(true).e(config).d()
                    .h(resources.getColor(R.color.colorPrimary)).i(5).f(false).a()
            )
        } else {
            // This branch drops the type argument, so a shape passed with a null view has no
            // effect.
            helper?.b(
                FancyShowCaseView.a(this@LiveSessionActivity).c(R.layout.fancyshowcase_template, listener)
                    .l(id).g(true).b(false).e(config).d()
                    .h(resources.getColor(R.color.colorPrimary)).i(5).f(false).a()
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
                androidx.core.content.ContextCompat.f(this@LiveSessionActivity, R.drawable.ic_new_speaker_off)
            )
        } else {
            binding?.icLiveSessionMenu?.ivLiveSessionSound?.setImageDrawable(
                androidx.core.content.ContextCompat.f(this@LiveSessionActivity, R.drawable.ic_new_speaker_on)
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

}
