package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.live.constants.SessionEventType
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import me.toptas.fancyshowcase.FancyShowCaseView

class LiveSessionActivity : BaseActivity(), View.OnClickListener, Player.Listener, MediaSourceFactory,
    HMSUpdateListener {

    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var hlsUrl: String? = null
    lateinit var entityType: String
    var sessionMode: String? = null
    var isTutor = false
    var sessionStartTime: Long = 0
    var isAudioOnly = false
    var isResumeHandled = false
    var countdownView: TextView? = null
    lateinit var lastSessionName: String
    var displayMode: Int = DISPLAY_MODE_SPEAKER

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
        (if (isTutor) FancyShowCaseView.a(this)
            .l(getString(R.string.openvidu_showcase_tutor_overview_id))
            .a().y() else false).let {
            if (it) {
                return it
            }
        }
        val builder = if (!isTutor) {
            FancyShowCaseView.a(this)
                .l(getString(R.string.openvidu_showcase_student_overview_id))
        } else return false
        return builder.a().y()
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
            val handraiseStatusLocal = jsonMetaData.isHandraiseEnable()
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

            SessionHolder.getInstance().onSessionJoined()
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

    var currentIndex = -1
    var selectedIndex = -1

    fun trackCallSource(callSource: Int, fromMethod: String) {
    }

    override fun getSupportedTypes(): IntArray {
        return intArrayOf()
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
    }

    companion object {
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
    }
}
