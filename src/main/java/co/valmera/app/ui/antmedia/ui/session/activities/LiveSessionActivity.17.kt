package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.view.View
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import co.valmera.app.data.network.error.HmsErrorType
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.ext.isNullOrEmptyText
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.live.chat.ChatMessageType
import co.valmera.app.ui.antmedia.events.ChatDisabledEvent
import co.valmera.app.ui.antmedia.events.ChatEnabledEvent
import co.valmera.app.ui.live.events.EndLiveSessionEvent
import co.valmera.app.ui.live.events.PollCreatedEvent
import co.valmera.app.ui.antmedia.events.TutorMicMutedEvent
import co.valmera.app.ui.antmedia.events.TutorMicUnmutedEvent
import co.valmera.app.ui.antmedia.events.TutorVideoDisabledEvent
import co.valmera.app.ui.antmedia.events.TutorVideoEnabledEvent
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.live.session.room.sdk.provider.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSRoom

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, View.OnClickListener {
    companion object {
        private const val TAG = "@@LiveSessionActivity"
    }

    @JvmField var isStudentPresent: Boolean = false
    @JvmField var isConnected: Boolean = false
    @JvmField var isEnded: Boolean = false
    @JvmField var connectionLost: Boolean = false
    @JvmField var newRoleName: String? = null
    @JvmField var sessionName: String? = null
    @JvmField var isTutor: Boolean = false
    @JvmField var isMicOn: Boolean = false
    @JvmField var isAudioOnly: Boolean = false
    @JvmField @Inject var preferenceManager: SchedulerProvider? = null

    lateinit var binding: LiveSessionBinding
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    @JvmField var isJoinPending: Boolean = false
    @JvmField var handRaiseClicked = false
    @JvmField var currentPosition: Int = -1
    @JvmField var lastPosition: Int = -1

    override fun onDestroy() {
        // Cleanup runs only for a session that neither connected nor ended and whose room is no
        // longer active.
        if (!isConnected && !isEnded) {
            if (!mLiveSessionViewModel.isRoomActive) {
                performCleanUp2(0)
            }
        }
        // Marked before super.onDestroy() so the view model knows the screen is closing.
        mLiveSessionViewModel.isClosing = true
        super.onDestroy()
    }

    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        Logger.e(TAG, "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}")
        // UI work below must run on the main thread; lifecycleScope also drops the work once the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            // The code is turned to text so it can match the HmsErrorCodes constants.
            when (error.code.toString()) {
                HmsErrorCodes.PERMISSION_DENIED -> {
                    "Permission denied".showSnackError()
                }
                HmsErrorCodes.ROOM_ENDED -> {
                    "Room has already ended".showSnackError()
                }
                HmsErrorCodes.CHAT_DISABLED -> {
                    "Chat has been disabled for this room".showSnackError()
                }
                HmsErrorCodes.ROOM_FULL -> {
                    "Room size has reached the max room size".showSnackError()
                }
                // An invalid token and an expired token lead to the same screen; the offline
                // banner is hidden first so it does not cover it.
                HmsErrorCodes.INVALID_TOKEN -> {
                    val message = getString(R.string.invalid_token)
                    binding.llOffline.gone()
                    permissionDeniedScreen(message)
                }
                HmsErrorCodes.AUTH_TOKEN_EXPIRED -> {
                    val message = getString(R.string.invalid_token)
                    binding.llOffline.gone()
                    permissionDeniedScreen(message)
                }
                HmsErrorCodes.ALREADY_JOINED_PEER -> {
                    val message = getString(R.string.already_a_participant)
                    binding.llOffline.gone()
                    permissionDeniedScreen(message)
                }
                HmsErrorCodes.SUBSCRIPTION_ERROR -> {
                    try {
                        // Owner "beam" means the screen-share message; any other owner, or a
                        // failure while reading it, falls back to the HLS message.
                        if (error.protocolError?.owner.equals("beam")) {
                            "Please unlock Pro Plan for using Screen Share feature".showSnackError()
                        } else {
                            "Failed to start HLS \n Please contact us for upgrading your subscription".showSnackError()
                        }
                    } catch (ex: Exception) {
                        "Failed to start HLS \n Please contact us for upgrading your subscription".showSnackError()
                    }
                }
                HmsErrorCodes.SUBSCRIPTION_FAILURE -> {
                    "Please unlock Pro Plan for using this feature".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_FAILURE_PRO -> {
                    // Suppressed once a student is present, so a running class is not interrupted
                    // by this message.
                    if (!isStudentPresent) {
                        "Please unlock Pro or Growth Plan to start live class".showSnackError()
                    }

                }
                HmsErrorCodes.SUBSCRIPTION_AUDIO_ROOM_TYPE_FAILURE -> {
                    "Please unlock Pro plan to start Audio Only class".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_WEBRTC_LIMIT_EXHAUSTED -> {
                    "Your are out of WebRTC minutes".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_HLS_LIMIT_EXHAUSTED -> {
                    "Your are out of HLS minutes".showSnackError()
                }
                HmsErrorCodes.SUBSCRIPTION_MAKER_REQUIRED -> {
                    // Shown only to a tutor with no student present yet.
                    if (isTutor && !isStudentPresent) {
                        "Classes requiring stage or hand-raise require GO Live Plan or higher. Please check your subscription".showSnackError()
                    }

                }
                HmsErrorCodes.END_MEETING_FAILED -> {
                    when(error.protocolError?.owner){
                        "beam" -> {
                            try {
                                "Please unlock Pro Plan to end the meeting".showSnackError()
                            } catch (ex : Exception) {
                                "Failed to end meeting. Please try after sometime".showSnackError()
                            }
                        }
                        "hls" -> {
                            // HLS-owned failures are reported as a failed HLS stop; unknown owners
                            // below get the same treatment.
                            try {
                                handleHmsException(error, HmsErrorType.HMS_ERR_STOP_HSL_STREAM)
                            } catch (ex : Exception) {
                                "Failed to end meeting. Please try after sometime".showSnackError()
                            }
                        }
                        "room_service" -> {
                            try {
                                // Acted on only once: when isEnded is already set, a second
                                // END_ROOM error is ignored.
                                if (error.protocolError?.action.equals("END_ROOM") && !this@LiveSessionActivity.isEnded) {
                                    "openLeaveSSFragment with error ${error.protocolError?.action}".showSnackError()
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("Leave room called with owner room service, action: ${error.protocolError?.action}", "")
                                        // When this user pressed end meeting, the flag is cleared
                                        // and the error is reported as a leave-room failure;
                                        // otherwise the leave screen opens.
                                        if (mLiveSessionViewModel.isEndMeetingClicked) {
                                            mLiveSessionViewModel.setEndMeetingClicked(false)
                                            handleHmsException(error, HmsErrorType.HMS_ERR_LEAVE_ROOM)
                                        } else {
                                            openLeaveSSFragment()
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                            }

                        }
                        else -> {
                            try {
                                handleHmsException(error, HmsErrorType.HMS_ERR_STOP_HSL_STREAM)
                            } catch (ex : Exception) {
                                "Failed to end meeting. Please try after sometime".showSnackError()
                            }
                        }
                    }
                }
                HmsErrorCodes.UNKNOWN -> {
                    // Matched case-insensitively at the end of the message; cleanup runs only
                    // while neither connected nor ended, so a finished or live session is left
                    // alone.
                    if (error.message.endsWith("destroyed by 503 interest", true)) {
                        if (!isConnected && !isEnded) {
                            performCleanUp2(0)
                        }
                    } else {
                        try {
                            when (error.protocolError?.action) {
                                "END_ROOM" -> {
                                    openLeaveSSFragment(error)
                                }
                                "MODIFY_MEDIA" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_UNKNOWN_MODIFY_MEDIA)
                                }
                                "HLS_URL" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_UNKNOWN_HLS_URL)
                                }
                                "LEAVE_ROOM" -> {
                                    performCleanUp2(0)
                                }
                                else -> {
                                    // With no SDK or room, roomId.toString() yields the text
                                    // "null", so the permission-denied screen then appears unless
                                    // the message happens to contain that word.
                                    if (!error.message.contains(HmsSdkHolder.getSdk()?.getRoom()?.roomId.toString())) {
                                        binding.llOffline.gone()
                                        permissionDeniedScreen(getString(R.string.permission_denied_live_session))
                                    }
                                }
                            }
                        }
                        catch (e: Exception) {}
                    }
                }
                else -> {
                    try {
                        // A code of "0" skips the action dispatch; then only an INVALID_ACTION
                        // description can show the permission-denied screen. Actions not listed
                        // below are dropped without any message.
                        if (error.code.toString() != "0") {
                            when (error.protocolError?.action) {
                                "LEAVE" -> {
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("action: ${error.protocolError?.action}", "lockSession")
                                        // The leave screen opens only while the SDK holder still
                                        // has an instance.
                                        HmsSdkHolder.getSdk()?.let {
                                            openLeaveSSFragment()
                                        }
                                    }
                                }
                                "END_ROOM" -> {
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("action: ${error.protocolError?.action}", "lockSession")
                                        openLeaveSSFragment(error)
                                    }
                                }
                                "MODIFY_MEDIA" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_MODIFY_MEDIA)
                                }
                                "HLS_URL" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_HLS_URL)
                                }
                                "HLS_RECORDING" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_HLS_RECORDING)
                                }
                                "RTMP_RECORDING" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_RTMP_RECORDING)
                                }
                                "ROOM_PERMISSIONS" -> {
                                    handleHmsException(error, HmsErrorType.HMS_ERR_MODIFY_ROLE)
                                }
                                "LEAVE_ROOM" -> {
                                    preferenceManager?.runOnUiThreadIO {
                                        mLiveSessionViewModel.addEventLog("action: ${error.protocolError?.action}", "lockSession")
                                        performCleanUp2(0)
                                    }
                                }
                            }
                        } else if (error.description == "INVALID_ACTION") {
                            if (!error.message.contains(HmsSdkHolder.getSdk()?.getRoom()?.roomId.toString())) {
                                binding.llOffline.gone()
                                val ms = getString(R.string.permission_denied_live_session)
                                permissionDeniedScreen(ms)

                            }
                        }
                    } catch (ex: Exception) {

                    }
                }
            }
        }
    }

    override fun onJoin(room: HMSRoom) {
        Logger.d(TAG, "onJoin: ")
        isJoinPending = false
        if (isTutor) {
            // Both recording flags fall back to false when the join response or any field on the
            // path is null; video feeds the first argument and hls the second.
            val liveRecord: Boolean = ((mLiveSessionViewModel.joinResponse.value as JoinHMSSessionResponseModel?)?.data?.hasRecording?.video)?:false
            val sessionRecord: Boolean = ((mLiveSessionViewModel.joinResponse.value as JoinHMSSessionResponseModel?)?.data?.hasRecording?.hls)?:false
            val recordingConfig = HMSHlsRecordingConfig(liveRecord, sessionRecord)
            val meetingUrlVariants: List<HMSHLSMeetingURLVariant> = listOf(HMSHLSMeetingURLVariant(mLiveSessionViewModel.getHlsUrl()))
            mLiveSessionViewModel.setHlsConfig(HMSHLSConfig(meetingUrlVariants, recordingConfig))
            // Streaming starts asynchronously; success and failure arrive only through the
            // listener.
            HmsSdkHolder.getSdk()?.startHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onSuccess() {
                    Logger.d(TAG, "onJoin: startHLSStreaming onSuccess: ")
                    getString(R.string.your_live_session_is_starting_soon).showSnackbarMessage()
                    Logger.d(TAG, "onSuccess: roomId: ${HmsSdkHolder.getSdk()?.getRoom()?.roomId}")
                }

                override fun onError(error: HMSException) {
                    Logger.e(TAG, "onJoin: startHLSStreaming; error: ${error.message} ")
                    handleHmsException(error, HmsErrorType.HMS_ERR_START_HLS_STREAM)
                }
            })
            // A reconnect after connection loss, or a join after a hand raise, republishes the
            // stream; any other join only reports publish started for this room.
            if ((isTutor && connectionLost) || (!isTutor && isStudentPresent) || handRaiseClicked) {
                startLiveStream()
            }
            else {
                onPublishStarted(room.roomId)
            }
            // Cleared after the decision above, so the next join counts as a fresh one.
            connectionLost = false
            handRaiseClicked = false
            resetHandRaiseOnReconnection()
            // A pending role name reapplies the role with the current audio-only and mic state.
            if (!newRoleName.isNullOrEmptyText()) {
                mLiveSessionViewModel.changeRole(isAudioOnly, isMicOn)
            }
        }
        else {
            // Presence and hand-raise flags are cleared before the peer metadata is read again.
            isStudentPresent = false
            handRaiseClicked = false
            // Metadata is checked only on the first peer whose role is not "student" (ignoring
            // case); with no such peer nothing is checked.
            HmsSdkHolder.getSdk()?.peers
                    ?.filter { !it.hmsRole.name.equals("student", true) }
                    ?.getOrNull(0)
                    ?.metadata
                    ?.checkTutorMetaData()
            // Same check, this time skipping "studentwebrtc" peers, so the first non-matching peer
            // may differ from the one above.
            HmsSdkHolder.getSdk()?.peers
                    ?.filter { !it.hmsRole.name.equals("studentwebrtc", true) }
                    ?.getOrNull(0)
                    ?.metadata
                    ?.checkTutorMetaData()

            // A WebRTC student who joins again is moved back to HLS and loses any hand raise.
            if (mLiveSessionViewModel.isWebRtcStudent) {
                Logger.d(TAG, "onJoin: student disconnect case on webrtc; pid: ${HmsSdkHolder.getSdk()?.getLocalPeer()?.peerID}")
                switchStudentToHls()
                postDelayed({
                    mLiveSessionViewModel.setHandRaiseStatus(HandraiseStatus.HR_NONE)
                    mLiveSessionViewModel.setHandRaiseEnabled(false)
                }, 0)
            }
        }
        // Poll results are restored on every join, for tutor and student alike.
        setPollResultOnReJoin()

    }

    override fun onMessageReceived(message: HMSMessage) {
        Logger.d(TAG, "onMessageReceived: type: ${message.type}; message:${message.message}")
        when (message.type) {
            "chat".uppercase() -> {
                // Only messages whose sender is the local peer get past this check; a null sender
                // or a remote sender drops the chat message.
                message.takeIf { message.sender?.isLocal.isTrue() }?.apply {
                    val time = DateUtils.formatTime(Date().time, DateUtils.DATE_FORMAT)?:""
                    // Malformed JSON makes Gson throw here, and nothing in this method catches it.
                    val chat = Gson().fromJson(this.message, SendNewMessage::class.java)
                    if (!mLiveSessionViewModel.isMessageBlocked) {
                        // Only the tutor's messages are shown while chat is restricted to the tutor
                        if (mLiveSessionViewModel.isChatTutorOnly && message.sender?.hmsRole?.name != "tutor") {
                            // Because apply is inline, this return leaves onMessageReceived
                            // itself, so a blocked message is never added to the session.
                            return
                        }
                    }
                    SessionHolder.get().addMessage(
                        Messages(
                            chat.user.name, chat.message, time,
                            ChatMessageType.INCOMING_MESSAGE.ordinal,
                            chat.user.id.toString(), false, chat.user.imageUrl,
                            message.sender?.hmsRole?.name == "tutor"
                        )
                    )
                }
            }
            "poll_created".uppercase(Locale.getDefault()) -> {
                SessionHolder.get().eventBus().post(
                    PollCreatedEvent(Gson().fromJson(message.message, CreatedPollData::class.java))
                )
            }
            "POLL_RESULT" -> {
            }
            "TUTOR_MIC_MUTED" -> {
                // Tutor-state events go only to students and only when the sender's role is tutor,
                // so another student's message cannot trigger them.
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.get().eventBus().post(TutorMicMutedEvent())
                }
            }
            "TUTOR_MIC_UNMUTED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.get().eventBus().post(TutorMicUnmutedEvent())
                }
            }
            "TUTOR_VIDEO_ENABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.get().eventBus().post(TutorVideoEnabledEvent())
                }
            }
            "TUTOR_VIDEO_DISABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.get().eventBus().post(TutorVideoDisabledEvent())
                }
            }
            "CHAT_ENABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.get().eventBus().post(ChatEnabledEvent())
                }
            }
            "CHAT_DISABLED" -> {
                if(!isTutor && isFromTutor(message)){
                    SessionHolder.get().eventBus().post(ChatDisabledEvent())
                }
            }
            "END_LIVE_SESSION" -> {
                if(!isTutor && isFromTutor(message)) {
                    SessionHolder.get().eventBus().post(EndLiveSessionEvent())
                }
            }
            "HR_REQ_REJ" -> {
                Logger.d(TAG, "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}")
                // Parsed before the sender check, so a malformed body throws even when the message
                // would be ignored.
                val handRaise = Gson().fromJson(message.message, HandRaiseMessage::class.java)
                if (!isTutor && isFromTutor(message)) {
                    Logger.d(TAG, "Constants.HR_REQ_REJ: ${handRaise.userId},   ${dataManager.userId}")
                    // Both the !! and toInt() throw when the user id is missing or not numeric;
                    // only the request for the current user's id is acted on.
                    if (handRaise.userId!!.toInt() == dataManager.userId) {
                        postDelayed({
                            getString(R.string.handraise_denied).showGenericToast(R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.setHandRaiseStatus(HandraiseStatus.HR_NONE)
                            mLiveSessionViewModel.setHandRaiseEnabled(false)
                        }, 0)
                        // The state is set at once, while the toast and status change go through
                        // postDelayed.
                        mLiveSessionViewModel.setHandRaiseState(HandraiseStatus.HR_NONE)
                    }
                }
            }
            "STUDENT_MIC_UNMUTED" -> {
                // Student mic changes are announced only on the tutor's screen.
                if(isTutor) {
                    getString(R.string.student_unmuted_the_mic).showCustomToastMessage(R.drawable.ic_new_microphone_toast_on)
                }
            }
            "STUDENT_MIC_MUTED" -> {
                if(isTutor) {
                    getString(R.string.student_muted_the_mic).showCustomToastMessage(R.drawable.ic_new_microphone_toast_off)
                }
            }
            "SESSION_METADATA_UPDATED" -> {
                runAfterDelay(0)
            }
        }

    }

    /**
     * Exact, case-sensitive match on "tutor", unlike the peer filters in onJoin that ignore case.
     */
    private fun isFromTutor(message: HMSMessage): Boolean {
        return message.sender?.hmsRole?.name == "tutor"
    }

}
