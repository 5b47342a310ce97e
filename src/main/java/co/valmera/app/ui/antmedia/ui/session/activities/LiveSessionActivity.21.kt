package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.res.Configuration
import android.os.CountDownTimer
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.utils.LiveAnalyticsManager
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ValidationUtil
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.Logger
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.sdk.HMSUpdateListener
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {
    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var secondaryId: String? = null
    private var sessionMode: String? = null
    private var elapsedTime: Long = 0

    //media player stuff
    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var playWhenReady = false
    private var currentWindowIndex = 0
    private var playbackPosition: Long = 0
    private var currentIndex = -1
    private var classId = -1
    private var selectedIndex = -1
    private var isAudioOnly = false
    private var isAudioOnly2 = false
    private var isMicOn = false

    private var isAudioEnabled: Boolean? = false
    private var isTutor: Boolean = false
    private var cameraType: Int = -1
    private var screenType: String? = null
    private var sessionTitle: String = ""
    private var agoraMode: Int? = -1

    private var leftLayout: LinearLayout? = null
    private var bottomControlsLayout: LinearLayout? = null
    private var paramList: ParamList = ParamList()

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
                    setMicMuted(campToShow)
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
        // Tutors get the hardware echo canceler as configured by the view model, plus video with
        // auto-resize disabled. Everyone else gets audio-only settings with the echo canceler off.
        return if (isTutor) {
            HMSTrackSettings.Builder()
                .audio(
                    HMSAudioTrackSettings.Builder()
                        .setUseHardwareAcousticEchoCanceler(isTutor && mLiveSessionViewModel.isHardwareEchoCancelerEnabled())
                        .build()
                )
                .video(HMSVideoTrackSettings.Builder().disableAutoResize(true).build())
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
}
