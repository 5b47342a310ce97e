package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.live.session.screen.hms.HmsSdkProvider
import co.valmera.app.ui.antmedia.ui.session.popup.BitratePopupMenu
import co.valmera.app.ui.live.session.screen.settings.LiveSessionSettingsFragment
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.Logger
import java.util.HashMap
import live.hms.video.sdk.HMSUpdateListener

/**
 * Single activity for a live session; one onClick handles every control by switching on the view
 * id.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {

    var micMuted: Boolean = false
    lateinit var helper: me.toptas.fancyshowcase.FancyShowCaseQueue
    var isTutor: Boolean = false
    var dialog: androidx.appcompat.app.AlertDialog? = null
    var mediaProjectionManager: MediaProjectionManager? = null
    var isCallEnding: Boolean = false
    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var bitratePopupMenu: BitratePopupMenu
    var videoDisabled: Boolean = false
    var currentMode: Int = 1
    var cameraIndex: Int = -1

    /**
     * A null view matches no branch, so only the entry log runs.
     */
    override fun onClick(view: View?) {
        Logger.d("@@LiveSessionActivity", "onClick: ")
        when (view?.id) {
            R.id.tvLiveSessionChat, R.id.tvNewMessageCount -> {
                Logger.d("@@LiveSessionActivity", "onClick: CHAT")


                val hashMap: HashMap<String, Any> = HashMap()
                hashMap["status"] = true
                AnalyticsTracker.logEvent("live_class_chat", hashMap, this)

                showSideMenuFragment(getChatFragment())

                SessionHolder.getInstance().onChatOpened()
            }

            R.id.tvTotalParticipantCount,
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

            R.id.ivBackButton -> {
                Logger.d("@@LiveSessionActivity", "onClick: BACK")
                onBackPressed()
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
                        supportFragmentManager.beginTransaction().q(it).i()
                        binding?.fragmentContainer?.let { ViewUtils.hide(it) }
                    }
                } else {
                    refreshSessionUi()
                }
                updateVideoScaling()
            }

            R.id.ivVideoQuality -> {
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
                        HmsSdkProvider.getHmsSdk()?.localPeer?.videoTrack?.setMute(true)
                        binding?.bottomBarLayout?.ivNewVideoStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video_of, theme))
                        true
                    } else {
                        HmsSdkProvider.getHmsSdk()?.localPeer?.videoTrack?.setMute(false)
                        binding?.bottomBarLayout?.ivNewVideoStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme))
                        // The audio view is hidden only when video comes back on.
                        binding?.audioView?.root?.let { ViewUtils.hide(it) }
                        false
                    }
                    // This runs after the assignment, so the status text and avatar reflect the
                    // new video state.
                    setStatusText(getMutedStatusMessage(videoDisabled.not(), true))
                    updateAvatarVisibility(videoDisabled)
                    SessionHolder.getInstance().setVideoEnabled(!videoDisabled)
                } else {
                    updateCameraOptionForTutor()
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
                        HmsSdkProvider.getHmsSdk()?.localPeer?.audioTrack?.setMute(true)
                        binding?.bottomBarLayout?.ivNewAudioStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))
                    } else {
                        binding?.bottomBarLayout?.ivNewAudioStatus?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
                        HmsSdkProvider.getHmsSdk()?.localPeer?.audioTrack?.setMute(false)
                    }
                    micMuted = micMuted.not()
                    setStatusText(getMutedStatusMessage(videoDisabled.not(), true))
                    SessionHolder.getInstance().setAudioEnabled(!micMuted)
                } else {
                    // Non-HMS sessions use scheduleMicToggle instead of setting the track
                    // directly.
                    scheduleMicToggle()
                }
                view.isClickable = true
            }


            R.id.ivHandRaise -> {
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
                supportFragmentManager.beginTransaction().r(R.id.fragmentContainer, getPollsFragment())
                    .i()
            }
            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setSidePanelOpen(false)
                mLiveSessionViewModel.closeFragment("ChatFragment")
            }
            R.id.tvLiveSessionChatHeader -> {
                Logger.d("@@LiveSessionActivity", "onClick: CHAT-PORTRAIT")
                binding?.linNormalMode?.tvLiveSessionChat?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.linNormalMode?.tvLiveSessionChatPolls?.setBackgroundResource(0)
                supportFragmentManager.beginTransaction().r(R.id.fragmentContainer, getChatFragment())
                    .i()
            }
        }
    }


    override fun onCreate(bundle: Bundle?) {
        Logger.d("@@LiveSessionActivity", "onCreate: ")

        com.vanniktech.emoji.EmojiManager.a()
        com.vanniktech.emoji.EmojiManager.f(com.vanniktech.emoji.google.GoogleEmojiProvider())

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

}
