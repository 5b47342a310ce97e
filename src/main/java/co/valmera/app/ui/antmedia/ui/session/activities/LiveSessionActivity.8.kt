package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.analytics.live.LiveAnalytics
import co.valmera.app.data.analytics.live.LiveErrorType
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.databinding.ActivityLiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.antmedia.ui.session.player.LivePlayer
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.utils.listeners.ConfirmationDialogListener
import co.valmera.app.ui.common.utils.visible
import co.valmera.app.ui.liveClasses.v1.models.EndLiveClassRequest
import co.valmera.app.ui.liveClasses.v1.models.StartLiveClassRequest
import co.valmera.app.utils.LogUtils
import co.valmera.app.utils.events.LiveClassEndedEvent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSMessage

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    View.OnClickListener {

    private var timeoutMillis: Long = 7000L
    private var batchCode: String = ""
    private var screenType: String? = null
    private var sessionTitle: String = ""
    private var agoraMode: Int? = -1
    private var isJoinPending: Boolean = false
    private var isPollSubmitted: Boolean = false
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var sessionMode: String? = null
    private lateinit var whoCalledMe: String
    private var classStarted: Boolean = false
    private var isTutor = false
    private var classId: Int = -1
    private var sessionStartTime: Long = 0
    private var currentWindowIndex: Int = 0
    private var isActivityVisible: Boolean = false
    private var selectedIndex: Int = -1
    private var currentIndex: Int = -1
    private var entityType: String? = null
    private var isBackAllowed = false
    private var serviceConnection: ServiceConnection? = null
    private var sessionName: String = ""


    private var selectedOption: OptionData? = null
    private var isCallEnding: Boolean = false
    private var batchName = ""


    private var paramList: ParamList = ParamList()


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
            EndSessionActivity.createIntent(
                this,
                sessionTitle,
                isTutor,
                classId,
                isBackAllowed,
                binding?.liveHeader?.tvTimer?.text.toString(),
                selectedIndex,
                whoCalledMe,
                agoraMode,
                intent.getStringExtra("PARAM_LIST").toString(),
                screenType,
                entityType,
                getDataManager().getAttendanceMode()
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
            // Keep the response to send it again when the connection is back
            if (!mLiveSessionViewModel.isSocketConnected())
                mLiveSessionViewModel.getPendingPollSubmissions().add(submitPollData)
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

}
