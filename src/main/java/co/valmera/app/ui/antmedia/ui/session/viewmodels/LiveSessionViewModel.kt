package co.valmera.app.ui.antmedia.ui.session.viewmodels

import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.analytics.events.AnalyticsTracker
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.antmedia.ui.session.HandraiseStatus
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.batch.v1.model.StopBatchLive
import co.valmera.app.ui.live.network.NetworkUtils
import co.valmera.app.ui.live.session.screen.data.state.SessionStore
import co.valmera.app.ui.liveClasses.v1.models.EndLiveClassRequest
import co.valmera.app.ui.liveClasses.v1.models.StartLiveClassRequest
import co.valmera.app.utils.Logger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRole
import org.webrtc.RendererCommon
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live-session room's view model; the end screen reads the session's settings through it.
 *
 * It joins the session through the backend (LiveSessionApi: the room, its token and the user's
 * role), starts and ends it, keeps what the join answered (stream key, token, HLS address, zero
 * lag, hybrid, hand raise allowed...), the session's settings and state, the user's media and hand
 * raise, the room's participants and polls, and tells the room (the one HMSSDK of SessionHolder)
 * of the user's hand raise, mic and polls.
 */
class LiveSessionViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    // ---- what the screen observes ----

    private val joinV3 = MutableLiveData<JoinHmsSessionResponseV3>()
    private val joinV1 = MutableLiveData<JoinHMSSessionResponseModel>()
    private val joinToken = MutableLiveData<String>()
    private val existingSession = MutableLiveData<GetExistingSessionResponseModel>()
    private val endSessionResponse = MutableLiveData<EndLiveClassResponseModel>()
    private val endLiveClassResponse = MutableLiveData<EndLiveClassResponseModel>()
    private val errorMessage = MutableLiveData<String>()
    private val joinErrorMessage = MutableLiveData<String>()
    private val errorResponses = MutableLiveData<ErrorResponses>()
    private val handRaiseStatus = MutableLiveData(HandraiseStatus.HR_NONE)
    private val studentMuteChanges = MutableLiveData<Boolean>()
    private val participantCount = MutableLiveData(0)
    private var studentCount = 0
    private val metaDataValues = MutableLiveData<HMSMetaDataValues>()
    private val callEnding = MutableLiveData(false)
    private val internetFlowNotWorking = MutableLiveData<Boolean>()

    /** The HLS answer of the join, in the older shape; the room reads its recording settings from it. */
    val joinResponse: LiveData<JoinHMSSessionResponseModel> get() = joinV1

    /** Whether the poll count badge may show: true once a poll has answers to count. */
    val bitratePopupMenuLiveData = MutableLiveData<Boolean>()

    /** True when a poll has been put to the session and is running, false once it is cleared. */
    val createdPollDataLiveData = MutableLiveData<Boolean>()

    /** True while the user's raised hand is accepted (the user may speak). */
    val handRaiseAcceptStatus = MutableLiveData<Boolean>()

    // ---- the session ----

    private var agoraMode: Int? = -1
    private var liveSessionId = -1
    private var paramList: ParamList? = null
    private var participantName: String? = null
    private var participantRole = 1
    private var sessionTitle = ""
    private var entityName: String? = null
    private var streamKey = ""
    private var antMediaStreamKey: String? = null
    private var token = ""
    private var meetingUrl = ""
    private var hlsUrl = ""
    private var rtmpUrl: String? = null
    private var rejoinDelay = 0
    private var watermarkAnimation = 0
    private var screenMirroring = 0
    private var echoCancellation = false
    private var doubleStudentCount = false
    private var hideStudentCount = false
    private var hybridSession = false
    private var zeroLag = false
    private var hlsConfig: HMSHLSConfig? = null
    private var localLogEnabled = 0
    private var settings = LiveSessionApi.Settings()
    private var recording = "not_recording"

    private var loading = true
    private var sessionLoading = true
    private var connecting = true
    private var sessionJoined = false
    private var sessionStarted = false
    private var sessionEnded = false
    private var streamLive = false
    private var streamStarted = false
    private var streamPaused = false
    private var timeExceeded = false
    private var tutorDisconnected = false
    private var rejoinRequired = false
    private var leavingSession = false
    private var observingInternet = false
    private var connectivityUpdated = false
    private var socketConnected = false
    private var participantCountSent = false
    private var lastMonitoredTime = -1
    private val eventLog = CopyOnWriteArrayList<String>()

    /** Whether the room is still held (joined and not left), so leaving the screen need not clean it up. */
    var isRoomActive = false
        private set

    /** Set when the room screen is going away. */
    var isClosing = false

    /** 1 while the user's camera is on the room's stage (local video), 0 for audio only. */
    var mode = 0
        private set

    // ---- media ----

    private var micEnabled = true
    private var micDisabled = false
    private var localMicEnabled = true
    private var videoEnabled = true
    private var speakerMode = false
    private var volume = 10.0
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT.name
    private var surfaceViewActive = false
    private var trackSelector: DefaultTrackSelector? = null
    private var videoResolution = 0
    private var mutedByTutor = false
    private val localParticipant = LocalParticipant()

    /** Whether the tutor's mic is off in the room. */
    val isTutorMuted: Boolean get() = latestMetaData.mic == false

    // ---- WebRTC stage ----

    private var webRtc = false
    private var webRtcRequested = false

    /** Whether this student watches over WebRTC (on the room's stage) rather than HLS. */
    val isWebRtcStudent: Boolean get() = webRtc && !isTutor()

    // ---- hand raise ----

    private var handRaiseEnabled = false
    private var handRaiseAllowed = false
    private var handRaiseVisible = false
    private var handRaised = false
    private var handRaiseActive = false
    private var handRaisedOverInternet = false
    private var handraiseRequested = false
    private var previousHandraiseStatus = HandraiseStatus.HR_NONE
    private val announcedHandRaises = mutableSetOf<String>()
    private var pendingParticipant: RoomParticipants? = null

    /** Whether the user's hand is raised (asked or accepted). */
    @get:JvmName("getHandRaisedFlag")
    val isHandRaised: Boolean get() = handRaised

    // ---- people, chat, metadata ----

    private val participants = CopyOnWriteArrayList<RoomParticipants>()
    private var latestMetaData = HMSMetaDataValues()
    private var blockStatusChanged = false
    private var metaDataActionType = -1
    private var sidePanelOpen = false
    private var sideSheetExpanded = false
    private var endMeetingClicked = false

    /** Whether the user is blocked from the chat. */
    val isMessageBlocked: Boolean get() = isUserBlocked()

    /** Whether only the tutor's chat messages are shown. */
    val isChatTutorOnly: Boolean get() = settings.chatTutorOnly || latestMetaData.privateChatStatus == PRIVATE_CHAT

    /** Whether the user clicked to end the meeting (an END_ROOM error is then the user's own). */
    val isEndMeetingClicked: Boolean get() = endMeetingClicked

    // ---- polls ----

    private var pollData: CreatedPollData? = null
    private var pollVisible = false
    private var pollResponses: ArrayList<PollResultData>? = null
    private val pendingPollSubmissions: MutableList<SubmitPollData> = CopyOnWriteArrayList()

    // ---- connectivity ----

    private var sessionState: SessionState? = null
    private var roomState: RoomState? = null
    private var networkMonitor: NetworkMonitor? = null

    private fun api() = dataManager.api(LiveSessionApi::class.java)

    private fun isTutor() = participantRole == 0 ||
        "TUTOR".equals(dataManager.userType, ignoreCase = true)

    /** Runs a backend call off the main thread and answers on it. */
    private fun <T : Any> Single<T>.run(onSuccess: (T) -> Unit, onError: (RetrofitException) -> Unit) {
        disposables.add(
            subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSuccess(it) }, { onError(RetrofitException.from(it)) })
        )
    }

    private fun reason(error: RetrofitException): String =
        error.errorMessage ?: if (error.kind == RetrofitException.Kind.NETWORK) NO_NETWORK else error.message ?: NO_NETWORK

    /** Sets a value from the main thread at once, posts it from any other. */
    private fun <T> MutableLiveData<T>.update(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) this.value = value else postValue(value)
    }

    private fun sessionBody(): JsonObject = JsonObject().apply { addProperty("liveSessionId", liveSessionId) }

    // ==== setting up ====

    /** Makes the connectivity and room state holders the screen and its observers use. */
    fun initModules() {
        if (sessionState == null) sessionState = SessionState()
        if (roomState == null) roomState = RoomState()
        if (networkMonitor == null) networkMonitor = NetworkMonitor(sessionState!!)
    }

    /** Loads the session's settings (chat, counts, watermark, media allowed) and its state. */
    fun loadSessionData() {
        if (liveSessionId == -1) return
        api().settings(dataManager.bearer(), liveSessionId).run({ answer ->
            answer.data?.let { settings = it }
        }, { error -> addEventLog("settings: ${reason(error)}", "loadSessionData") })
        syncSessionState()
    }

    /** Asks the backend how the session stands: live or ended, how many are in, the user's hand. */
    fun syncSessionState() {
        if (liveSessionId == -1) return
        api().state(dataManager.bearer(), liveSessionId).run({ answer ->
            answer.data?.let { applyState(it) }
        }, { error -> addEventLog("state: ${reason(error)}", "syncSessionState") })
    }

    private fun applyState(state: LiveSessionApi.State) {
        // Once the end has answered, its count stands: a poll sent before it would undo it.
        val endedBefore = sessionEnded
        if (state.ended) sessionEnded = true
        streamLive = state.live
        participantCount.update(state.participantCount)
        if (!endedBefore) studentCount = state.studentCount
        if (!isTutor()) {
            state.handRaiseStatus?.let { status ->
                HandraiseStatus.values().firstOrNull { it.name == status }?.let { applyHandRaiseStatus(it) }
            }
        }
    }

    fun setAgoraMode(mode: Int?) {
        agoraMode = mode
    }

    /** The room runs on 100ms unless the session was made an Agora one (1). */
    fun isHmsSession(): Boolean = agoraMode != AGORA

    fun setParticipantName(name: String?) {
        participantName = name
    }

    /** 0 for the tutor, 1 for a student. */
    fun setParticipantRole(role: Int) {
        participantRole = role
    }

    fun setSelectedIndex(index: String) {
        liveSessionId = index.toIntOrNull() ?: -1
        SessionStore.liveSessionId = liveSessionId
    }

    fun setSessionTitle(title: String) {
        sessionTitle = title
    }

    fun getSessionTitle(): String = sessionTitle

    fun updateSessionName(name: String) {
        sessionTitle = name
    }

    fun setEntityName(name: String?) {
        entityName = name
        if (!name.isNullOrEmpty() && sessionTitle.isEmpty()) sessionTitle = name
    }

    /** Clears what an earlier join left, before joining again. */
    fun resetState() {
        sessionJoined = false
        sessionEnded = false
        streamLive = false
        streamStarted = false
        loading = true
        sessionLoading = true
        token = ""
        hlsUrl = ""
        hlsConfig = null
        participants.clear()
        announcedHandRaises.clear()
        applyHandRaiseStatus(HandraiseStatus.HR_NONE)
    }

    // ==== joining ====

    fun joinV3Response(): LiveData<JoinHmsSessionResponseV3> = joinV3

    fun joinResponse(): LiveData<JoinHMSSessionResponseModel> = joinV1

    /**
     * Joins the session the param list names: the backend answers with the room, the token and
     * the user's role; on the new answer shape (session version 1) joinV3Response gets it, else
     * joinResponse.
     */
    fun joinSession(paramList: ParamList) {
        this.paramList = paramList
        paramList.sessionId?.let { if (liveSessionId == -1) setSelectedIndex(it.toString()) }
        val body = sessionBody().apply {
            addProperty("entityName", paramList.entityName)
            addProperty("entityType", paramList.entityType)
            addProperty("rejoin", paramList.rejoin)
        }
        val onError: (RetrofitException) -> Unit = { error ->
            loading = false
            joinErrorMessage.value = reason(error)
            errorResponses.value = ErrorResponses(JOIN_FAILED, reason(error))
        }
        if (dataManager.getSessionVersion() == 1) {
            api().join(dataManager.bearer(), body).run({ answer ->
                onJoined(answer.data.hms.token, answer.data.hms.hlsUrl, answer.data.hms.roomId)
                joinV3.value = answer
            }, onError)
        } else {
            api().joinV1(dataManager.bearer(), body).run({ answer ->
                onJoined(answer.data.token, answer.data.hlsUrl, null)
                joinV1.value = answer
            }, onError)
        }
    }

    private fun onJoined(roomToken: String?, url: String?, roomId: String?) {
        token = roomToken ?: ""
        hlsUrl = url ?: ""
        sessionJoined = true
        isRoomActive = true
        SessionStore.token = token
        SessionStore.hlsUrl = hlsUrl
        SessionStore.roomId = roomId
        updateConnectionStatus(true)
    }

    /**
     * A student attends a session on the older stack: the backend records the attendance and
     * answers with the session (title, duration...).
     */
    fun joinSession(
        liveSessionId: Int, isTutor: Boolean, sessionMode: String?, entityId: Int, type: Int,
        title: String, agoraMode: Int?, paramList: ParamList
    ) {
        this.liveSessionId = liveSessionId
        this.paramList = paramList
        this.agoraMode = agoraMode
        participantRole = if (isTutor) 0 else 1
        val body = sessionBody().apply {
            addProperty("entityId", entityId)
            addProperty("type", type)
            addProperty("title", title)
            addProperty("mode", sessionMode)
            addProperty("isAgora", agoraMode)
        }
        api().attend(dataManager.bearer(), body).run({ answer ->
            sessionJoined = true
            isRoomActive = true
            answer.existingData?.title?.let { sessionTitle = it }
            existingSession.value = answer
        }, { error ->
            joinErrorMessage.value = reason(error)
            errorResponses.value = ErrorResponses(JOIN_FAILED, reason(error))
        })
    }

    /** Joins again the way the last join went (after the connection came back). */
    fun reconnectSession() {
        val list = paramList ?: ParamList().apply { sessionId = liveSessionId }
        list.rejoin = true
        joinSession(list)
    }

    fun getExistingSessionLiveData(): LiveData<GetExistingSessionResponseModel> = existingSession

    /** The tutor's own session as it stands, to carry on with it. */
    fun fetchTutorSession(liveSessionId: Int, agoraMode: Int?) {
        this.liveSessionId = liveSessionId
        this.agoraMode = agoraMode
        fetchExisting(null)
    }

    /** The session the tutor rejoins. */
    fun fetchRejoinSession(entityType: String?, liveSessionId: Int) {
        this.liveSessionId = liveSessionId
        fetchExisting(entityType)
    }

    private fun fetchExisting(entityType: String?) {
        api().existing(dataManager.bearer(), liveSessionId, entityType, agoraMode).run({ answer ->
            answer.existingData?.let { data ->
                sessionTitle = data.title
                data.streamKey?.let { antMediaStreamKey = it }
            }
            existingSession.value = answer
        }, { error ->
            errorMessage.value = reason(error)
            errorResponses.value = ErrorResponses(JOIN_FAILED, reason(error))
        })
    }

    fun getJoinToken(): LiveData<String> = joinToken

    /** The tutor starts the session (a student attends it); the room token answers on getJoinToken. */
    fun startSession(liveSessionId: Int, sessionMode: String?, agoraMode: Int?) {
        this.liveSessionId = liveSessionId
        this.agoraMode = agoraMode
        val body = sessionBody().apply {
            addProperty("mode", sessionMode)
            addProperty("isAgora", agoraMode)
        }
        api().start(dataManager.bearer(), body).run(::onStarted, ::onStartFailed)
    }

    /** Starts the session on the live-class stack; the room token answers on getJoinToken. */
    fun startLiveClass(request: StartLiveClassRequest) {
        liveSessionId = request.liveSessionId
        api().startLiveClass(dataManager.bearer(), request).run(::onStarted, ::onStartFailed)
    }

    private fun onStarted(answer: LiveSessionApi.TokenResponse) {
        val roomToken = answer.data?.token
        if (roomToken.isNullOrEmpty()) {
            onStartFailed(RetrofitException.from(IllegalStateException(answer.message ?: "No room token")))
            return
        }
        token = roomToken
        SessionStore.token = roomToken
        SessionStore.roomId = answer.data?.roomId
        isRoomActive = true
        joinToken.value = roomToken
    }

    private fun onStartFailed(error: RetrofitException) {
        errorMessage.value = reason(error)
        errorResponses.value = ErrorResponses(START_FAILED, reason(error))
    }

    /** Called once the session has started on screen. */
    fun onSessionStarted() {
        sessionStarted = true
        connecting = false
        streamLive = true
        addEventLog("session started", "onSessionStarted")
    }

    fun setConnecting(connecting: Boolean) {
        this.connecting = connecting
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setSessionLoading(loading: Boolean) {
        sessionLoading = loading
    }

    fun isSessionJoined(): Boolean = sessionJoined

    /** Joined, not ended and not leaving. */
    fun isSessionActive(): Boolean = sessionJoined && !sessionEnded && !leavingSession

    fun isLiveSessionActive(): Boolean = isSessionActive() && sessionStarted

    fun isSessionEnded(): Boolean = sessionEnded

    fun isStreamLive(): Boolean = streamLive

    // ==== what the join answered ====

    fun setStreamKey(key: String?) {
        streamKey = key ?: ""
    }

    fun setAntMediaStreamKey(key: String) {
        antMediaStreamKey = key
    }

    fun setToken(token: String?) {
        this.token = token ?: ""
        SessionStore.token = this.token
    }

    /** The room token to join the 100ms room with. */
    fun getHmsToken(): String = token

    fun setMeetingUrl(url: String?) {
        meetingUrl = url ?: ""
    }

    /** The address HLS streaming is started with: the meeting's, else the one the join gave. */
    fun getHlsUrl(): String = meetingUrl.ifEmpty { hlsUrl }

    fun setRejoinDelay(delay: Int) {
        rejoinDelay = delay
    }

    fun setWatermarkAnimation(animation: Int) {
        watermarkAnimation = animation
    }

    fun setScreenMirroring(mirroring: Int) {
        screenMirroring = mirroring
    }

    fun setScreenMirroringMode(mirroring: Int) {
        screenMirroring = mirroring
    }

    fun setEchoCancellation(enabled: Boolean) {
        echoCancellation = enabled
    }

    fun isHardwareEchoCancelerEnabled(): Boolean = echoCancellation

    fun setDoubleStudentCount(double: Boolean) {
        doubleStudentCount = double
    }

    fun setHideStudentCount(hide: Boolean) {
        hideStudentCount = hide
    }

    fun setHybridSession(hybrid: Boolean) {
        hybridSession = hybrid
    }

    fun isHybridSession(): Boolean = hybridSession

    fun setZeroLag(zeroLag: Boolean) {
        this.zeroLag = zeroLag
    }

    fun isZeroLagSession(): Boolean = zeroLag

    fun setIsLocalLogEnabled(enabled: Int) {
        localLogEnabled = enabled
    }

    fun setHlsConfig(config: HMSHLSConfig) {
        hlsConfig = config
    }

    fun getHlsConfig(): HMSHLSConfig? = hlsConfig

    fun isHlsEnabled(): Boolean = settings.hlsEnabled

    /** Whether the watermark of the user's name shows over the video. */
    fun getUserWatermarkFlag(): Int = if (watermarkAnimation == 1) 1 else settings.watermark

    fun getOrgDetails(): OrganizationDetails? = dataManager.organizationDetails

    // ==== streams ====

    /** The tutor publishes the session's stream under its stream key. */
    fun publishStream() {
        val key = antMediaStreamKey ?: streamKey
        if (key.isEmpty() || liveSessionId == -1) return
        val body = sessionBody().apply { addProperty("streamKey", key) }
        api().publish(dataManager.bearer(), body).run({
            streamLive = true
            streamStarted = true
        }, { error -> errorMessage.value = reason(error) })
    }

    fun isStreamAlreadyStarted(): Boolean = streamStarted

    /** The address of the session's HLS stream, once the backend gives it; null data when it has none. */
    fun fetchM3U8StreamUrl(): LiveData<LiveSessionApi.StreamUrlResponse> {
        val answer = MutableLiveData<LiveSessionApi.StreamUrlResponse>()
        api().streamUrl(dataManager.bearer(), liveSessionId).run({
            streamStarted = true
            it.data?.let { url -> hlsUrl = url; SessionStore.hlsUrl = url }
            answer.value = it
        }, { error ->
            addEventLog("stream url: ${reason(error)}", "fetchM3U8StreamUrl")
            answer.value = LiveSessionApi.StreamUrlResponse()
        })
        return answer
    }

    /** Asks where the session's stream (at this HLS address) is pushed for recording. */
    fun fetchRtmpUrl(liveSessionId: String, hlsUrl: String) {
        val body = JsonObject().apply {
            addProperty("liveSessionId", liveSessionId.toIntOrNull() ?: this@LiveSessionViewModel.liveSessionId)
            addProperty("hlsUrl", hlsUrl)
        }
        api().rtmpUrl(dataManager.bearer(), body).run({ rtmpUrl = it.data }, { error ->
            addEventLog("rtmp url: ${reason(error)}", "fetchRtmpUrl")
        })
    }

    /** Whether the session is recorded: "recording", "not_recording" or "stopped". */
    fun recordingStatus(): String = recording

    fun checkRecording() {
        if (liveSessionId == -1) return
        api().recording(dataManager.bearer(), liveSessionId).run({ answer ->
            answer.data?.status?.let { recording = it }
        }, { error -> addEventLog("recording: ${reason(error)}", "checkRecording") })
    }

    fun isStreamPaused(): Boolean = streamPaused

    fun isStreamPlaying(): Boolean = streamLive && !streamPaused && !sessionEnded

    /** Sets the stream paused (the student stopped playback) or playing. */
    fun setStreamPaused(paused: Boolean) {
        streamPaused = paused
    }

    // ==== ending ====

    fun getEndSessionResponse(): LiveData<EndLiveClassResponseModel> = endSessionResponse

    fun getEndLiveClassResponse(): LiveData<EndLiveClassResponseModel> = endLiveClassResponse

    /** The tutor ends the session (a student leaves it); the answer comes on getEndSessionResponse. */
    fun endSession(liveSessionId: Int, reason: String?, agoraMode: Int?) {
        val body = JsonObject().apply {
            addProperty("liveSessionId", liveSessionId)
            addProperty("reason", reason)
            addProperty("isAgora", agoraMode)
        }
        leavingSession = true
        callEnding.value = true
        api().end(dataManager.bearer(), body).run({ onEnded(it, endSessionResponse) }, ::onEndFailed)
    }

    fun endLiveClass(request: EndLiveClassRequest) {
        leavingSession = true
        callEnding.value = true
        api().endLiveClass(dataManager.bearer(), request).run({ onEnded(it, endSessionResponse) }, ::onEndFailed)
    }

    /** Ends the meeting; the answer comes on getEndLiveClassResponse. */
    fun endMeeting(liveSessionId: Int, reason: String?, agoraMode: Int?) {
        val body = JsonObject().apply {
            addProperty("liveSessionId", liveSessionId)
            addProperty("reason", reason)
            addProperty("isAgora", agoraMode)
        }
        leavingSession = true
        callEnding.value = true
        api().end(dataManager.bearer(), body).run({ onEnded(it, endLiveClassResponse) }, ::onEndFailed)
    }

    /** Stops a batch's live session; the answer comes on getEndLiveClassResponse. */
    fun endLiveSession(request: StopBatchLive) {
        leavingSession = true
        callEnding.value = true
        api().stopBatchLive(dataManager.bearer(), request).run({ onEnded(it, endLiveClassResponse) }, ::onEndFailed)
    }

    private fun onEnded(answer: EndLiveClassResponseModel, target: MutableLiveData<EndLiveClassResponseModel>) {
        sessionEnded = true
        streamLive = false
        isRoomActive = false
        answer.data?.studentCount?.let { studentCount = it }
        target.value = answer
    }

    private fun onEndFailed(error: RetrofitException) {
        leavingSession = false
        callEnding.value = false
        errorMessage.value = reason(error)
        errorResponses.value = ErrorResponses(END_FAILED, reason(error))
    }

    /** Whether an end of the call is under way. */
    fun getCallEndingData(): LiveData<Boolean> = callEnding

    /** The room ended the session for this user (removed or ended): the message goes to the error dialog. */
    fun postSessionEndedMessage(message: String) {
        sessionEnded = true
        isRoomActive = false
        errorMessage.update(message)
    }

    fun setEndMeetingClicked(clicked: Boolean) {
        endMeetingClicked = clicked
    }

    fun isLeavingSession(): Boolean = leavingSession

    /** Stops taking the connection updates (the screen is cleaning up): the session is being left. */
    fun removeListeners() {
        isRoomActive = false
        leavingSession = true
        sessionState?.internetUpdatePaused = true
        sessionState?.networkUpdatePaused = true
    }

    // ==== errors and logs ====

    fun getErrorMessage(): LiveData<String> = errorMessage

    fun getJoinErrorMessage(): LiveData<String> = joinErrorMessage

    fun getErrorResponses(): LiveData<ErrorResponses> = errorResponses

    /** Keeps a line of what happened in the room; logged too. */
    fun addEventLog(message: String, tag: String) {
        eventLog.add("$tag: $message")
        if (eventLog.size > MAX_LOG) eventLog.removeAt(0)
        Logger.d(TAG, "$tag: $message")
    }

    fun getEventLog(): List<String> = eventLog.toList()

    fun logEvent(context: Context, name: String, bundle: Bundle) {
        addEventLog(bundle.toString(), name)
        AnalyticsTracker.logEvent(name, bundle, context)
    }

    // ==== connectivity ====

    fun getSessionState(): SessionState? = sessionState

    fun getRoomState(): RoomState? = roomState

    fun getNetworkMonitor(): NetworkMonitor? = networkMonitor

    fun getNetworkUtils(): NetworkUtils? = NetworkUtils

    /** The room's settings in force: hand raise (hr) and whether the connection is watched (isEnabled). */
    fun getSessionSettings(): SessionSettings =
        SessionSettings(isEnabled = sessionJoined && !sessionEnded, hr = latestMetaData.hr)

    /**
     * Whether the internet is there, as last observed; true before anything was observed.
     */
    fun isNetworkAvailable(): Boolean = sessionState?.internetAvailable?.value ?: true

    /**
     * Re-reads the connection: while it is watched, the internet and network updates flow and a
     * lost connection counts as reconnecting; when it is not, the updates pause.
     */
    fun refreshConnectionState(watched: Boolean) {
        val state = sessionState ?: return
        state.internetUpdatePaused = !watched
        state.networkUpdatePaused = !watched
        state.reconnecting = watched && !isNetworkAvailable()
        if (watched && !isNetworkAvailable()) {
            internetFlowNotWorking.update(true)
        } else if (watched) {
            internetFlowNotWorking.update(false)
        }
    }

    fun isReconnecting(): Boolean = sessionState?.reconnecting == true

    /** True when the internet is there but the session's flow is not getting through. */
    fun getInternetFlowNotWorkingLiveData(): LiveData<Boolean> = internetFlowNotWorking

    fun setObservingInternet(observing: Boolean) {
        observingInternet = observing
    }

    fun setConnectivityUpdated(updated: Boolean) {
        connectivityUpdated = updated
    }

    /**
     * The user is in the room (true) or has left it (false): the backend counts who is in, and
     * the room's head count answers.
     */
    fun updateConnectionStatus(connected: Boolean) {
        socketConnected = connected
        if (connected) submitPendingPolls()
        if (liveSessionId == -1) return
        val body = sessionBody().apply { addProperty("connected", connected) }
        if (!connected) {
            // Sent while the screen closes: not tied to this view model, which is cleared right after.
            api().presence(dataManager.bearer(), body).subscribeOn(Schedulers.io())
                .subscribe({}, { error -> Logger.d(TAG, "presence: ${error.message}") })
            return
        }
        api().presence(dataManager.bearer(), body).run({ answer ->
            answer.data?.let {
                participantCount.value = it.participantCount
                if (!sessionEnded) studentCount = it.studentCount
            }
        }, { error -> addEventLog("presence: ${reason(error)}", "updateConnectionStatus") })
    }

    /** Whether the session's connection to the backend is up (poll answers can go straight out). */
    fun isSocketConnected(): Boolean = socketConnected

    fun setTutorDisconnected(disconnected: Boolean) {
        tutorDisconnected = disconnected
        if (disconnected) socketConnected = false
    }

    fun setRejoinRequired(required: Boolean) {
        rejoinRequired = required
    }

    fun isRejoinRequired(): Boolean = rejoinRequired

    // ==== timing ====

    fun setSessionTimeExceeded(exceeded: Boolean) {
        timeExceeded = exceeded
    }

    fun isTimeExceeded(): Boolean = timeExceeded

    fun getLastMonitoredTime(): Int = lastMonitoredTime

    /** The last five-minute mark the attendance was checked at; once one is, the session counts as watched. */
    fun setLastMonitoredTime(time: Int) {
        lastMonitoredTime = time
    }

    /** Whether the backend watches the session's attendance itself (a session with a duration limit), so the screen need not. */
    fun isSessionMonitored(): Boolean = settings.durationLimit > 0

    // ==== people ====

    fun getParticipantCount(): LiveData<Int> = participantCount

    /** The students who have been in the session, as the backend last counted them (the end screen shows it). */
    fun getStudentCount(): Int = studentCount

    fun isParticipantCountEnabled(): Boolean = settings.participantCount && !hideStudentCount

    fun isFormattedCountEnabled(): Boolean = settings.formattedCount || doubleStudentCount

    /**
     * The head count as shown: a doubled count (the session's setting) shows twice the number;
     * thousands read "1.2k", with this many decimals.
     */
    fun getFormattedCount(count: Int, decimals: Int): String {
        val shown = if (doubleStudentCount) count * 2 else count
        return if (shown >= 1000) String.format(Locale.US, "%.${decimals}fk", shown / 1000.0) else shown.toString()
    }

    /** "present/total", the way the tutor's count reads. */
    fun getParticipantCountText(present: Int, total: Int): String = "$present/$total"

    fun hasSentParticipantCount(): Boolean = participantCountSent.also { participantCountSent = true }

    /** The participants the room lists, replaced by the ones given. */
    fun setParticipants(participant: RoomParticipants) {
        updateParticipant(participant)
    }

    /** Puts the participant's latest state in the list, in place of the one with the same room id. */
    fun updateParticipant(participant: RoomParticipants) {
        val at = participants.indexOfFirst { it.hmsUniqueID == participant.hmsUniqueID }
        if (at >= 0) participants[at] = participant else participants.add(participant)
        val status = participant.studentMetaData?.handraiseStatus
        if (status != HandraiseStatus.HR_REQ.name) participant.hmsUniqueID?.let { announcedHandRaises.remove(it.toString()) }
        if (status == HandraiseStatus.HR_ACC.name) handRaiseActive = true
    }

    fun getParticipants(): List<RoomParticipants> = participants.toList()

    /** The student waiting to be put on stage, if any. */
    fun setPendingParticipant(participant: RoomParticipants?) {
        pendingParticipant = participant
    }

    fun getPendingParticipant(): RoomParticipants? = pendingParticipant

    /** The user as a participant of the room: whether on 100ms and whether the mic is on. */
    fun getCurrentParticipant(): LocalParticipant? = localParticipant.takeIf { sessionJoined }

    /**
     * Whether the room's participant with this id is speaking: their hand raise was accepted. A
     * student's own screen keeps its hand control on stage, to step down with it.
     */
    fun isUserSpeaking(userId: String): Boolean {
        return participants.any {
            it.hmsUniqueID?.toString() == userId && it.studentMetaData?.handraiseStatus == HandraiseStatus.HR_ACC.name
        }
    }

    /** Whether the user with this id has a hand up (asked or accepted). */
    fun hasRaisedHand(userId: String): Boolean {
        if (userId == dataManager.userId && !isTutor()) return handRaised
        val raised = setOf(HandraiseStatus.HR_REQ.name, HandraiseStatus.HR_ACC.name)
        return participants.any { it.hmsUniqueID?.toString() == userId && it.studentMetaData?.handraiseStatus in raised }
    }

    /**
     * Whether a student in the room has raised a hand the tutor has not been told of yet; the
     * raised hands are read from the room's peers and remembered once told.
     */
    fun hasNewHandraise(): Boolean {
        val peers = SessionHolder.getHmsSdk()?.getPeers() ?: return false
        var fresh = false
        for (peer in peers) {
            if (peer.isLocal) continue
            val status = runCatching { Gson().fromJson(peer.metadata, HmsStudentMetaData::class.java) }.getOrNull()?.handraiseStatus
            val id = peer.customerUserID ?: continue
            if (status == HandraiseStatus.HR_REQ.name) {
                if (announcedHandRaises.add(id)) fresh = true
            } else {
                announcedHandRaises.remove(id)
            }
        }
        return fresh
    }

    /** The badge (and its sound) shows while the people panel is closed and hand raise is on. */
    fun canShowHandraiseBadge(): Boolean = !sidePanelOpen && handRaiseEnabled

    // ==== roles ====

    /** The room role students watch in. */
    fun getViewerRole(): HMSRole? = role(if (zeroLag) ROLE_STUDENT_WEBRTC else ROLE_STUDENT)

    /**
     * The room role a student goes to when the hand raise ends (stepped down from the stage, or
     * reset on a rejoin): watching again, as getViewerRole.
     */
    fun getHandraiseRole(): HMSRole? = getViewerRole()

    private fun role(name: String): HMSRole? =
        SessionHolder.getHmsSdk()?.getRoles()?.firstOrNull { it.name == name } ?: HMSRole(name)

    /**
     * Moves the user to the role that fits: a student on stage with the mic on speaks (hand raise
     * role), an audio-only or muted one goes back to watching.
     */
    fun changeRole(isAudioOnly: Boolean, isMicOn: Boolean) {
        val sdk = SessionHolder.getHmsSdk() ?: return
        val peer = sdk.getLocalPeer() ?: return
        if (isTutor()) return
        val target = if (!isAudioOnly && isMicOn && handRaiseStatus.value == HandraiseStatus.HR_ACC) role(ROLE_HAND_RAISE) else getViewerRole()
        target ?: return
        if (peer.hmsRole.name == target.name) return
        sdk.changeRole(peer, target, true, object : HMSActionResultListener {
            override fun onSuccess() {
                addEventLog("role changed to ${target.name}", "changeRole")
            }

            override fun onError(error: HMSException) {
                addEventLog("role change failed: ${error.message}", "changeRole")
            }
        })
    }

    // ==== WebRTC stage ====

    fun isStudentInWebRtc(): Boolean = webRtc

    fun isWebRtcRequested(): Boolean = webRtcRequested

    fun setWebRtcRequested(requested: Boolean) {
        webRtcRequested = requested
    }

    /** Sets whether the student watches over WebRTC (true) or HLS (false). */
    fun isWebRtc(onWebRtc: Boolean) {
        webRtc = onWebRtc
        if (!onWebRtc) webRtcRequested = false
    }

    /** A zero-lag session keeps its students on the WebRTC stage. */
    fun isStudentOnStage(): Boolean = zeroLag && webRtc

    // ==== media ====

    fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
        mode = if (enabled) 1 else 0
    }

    fun isLocalVideoShown(): Boolean = videoEnabled && isTutor()

    fun canToggleVideo(): Boolean = isSessionActive() && getMediaPermissions().isVideoAllowed()

    fun canToggleMic(): Boolean = isSessionActive() && !micDisabled && !mutedByTutor && getMediaPermissions().isAudioAllowed()

    fun getMediaPermissions(): MediaPermissions =
        MediaPermissions(settings.audioAllowed && !micDisabled, settings.videoAllowed)

    /** The tutor's media (mic, cam) and the room's settings, as the tutor's metadata last said. */
    fun getMediaState(): HMSMetaDataValues = latestMetaData

    fun setLocalMicEnabled(enabled: Boolean) {
        localMicEnabled = enabled
        micEnabled = enabled
        localParticipant.setAudioEnabled(enabled)
    }

    fun isMicEnabled(): Boolean = micEnabled && !micDisabled

    /** The mic was switched off for this user (by the tutor or the session): it stays off. */
    fun setMicDisabled(disabled: Boolean) {
        micDisabled = disabled
        if (disabled) setLocalMicEnabled(false)
    }

    fun isMicAllowed(): Boolean = getMediaPermissions().isAudioAllowed() && !mutedByTutor

    fun isMutedByTutor(): Boolean = mutedByTutor

    fun isStudentAudioEnabled(): Boolean = settings.studentAudio && !isTutor()

    fun isTutorMicMuted(): Boolean = isTutorMuted

    /** The user's mic was muted (true) or unmuted. */
    fun onMicMuteChanged(muted: Boolean) {
        micEnabled = !muted
        localParticipant.setAudioEnabled(!muted)
    }

    /** Puts the mic state on the room: the local audio track is muted or not, and the room is told. */
    fun syncHmsMicState(muted: Boolean) {
        val sdk = SessionHolder.getHmsSdk() ?: return
        sdk.getLocalPeer()?.audioTrack?.setMute(muted)
        val type = if (isTutor()) {
            if (muted) "TUTOR_MIC_MUTED" else "TUTOR_MIC_UNMUTED"
        } else {
            if (muted) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED"
        }
        sdk.sendBroadcastMessage("", type, object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) = Unit

            override fun onError(error: HMSException) {
                addEventLog("mic state not sent: ${error.message}", "syncHmsMicState")
            }
        })
    }

    /** Whether the student hears the session through the room's audio (speaking) rather than the stream. */
    fun setSpeakerMode(speaker: Boolean) {
        speakerMode = speaker
        localParticipant.isHmsParticipant = speaker || isTutor()
    }

    fun isSpeakerMode(): Boolean = speakerMode

    /**
     * Whether the student's mic is to be muted (true) or opened: opened when the tutor accepts the
     * raised hand, muted when the accepted hand ends.
     */
    fun getStudentMuteChanges(): LiveData<Boolean> = studentMuteChanges

    /** The volume of the room's audio, 0 to 10. */
    fun getVolume(): Double = volume

    fun setVolume(volume: Double) {
        this.volume = volume.coerceIn(0.0, 10.0)
    }

    /** The tutor's audio track in the room, for its volume. */
    fun getRemoteAudioTrack(): HMSTrack? =
        SessionHolder.getHmsSdk()?.getPeers()?.firstOrNull { !it.isLocal && it.hmsRole.name == ROLE_TUTOR }?.audioTrack

    /** Whether a student's own video should stay when the app goes to the background. */
    fun shouldKeepMediaOnStop(): Boolean = isTutor() && (screenMirroring == 1 || hybridSession)

    fun setSurfaceViewActive(active: Boolean) {
        surfaceViewActive = active
    }

    fun currentScalingType(): String = scalingType

    fun updateScalingType(type: String) {
        scalingType = type
    }

    fun setScaleType(type: String) {
        scalingType = type
    }

    fun setTrackSelector(selector: DefaultTrackSelector) {
        trackSelector = selector
    }

    /** The height of the playing video, e.g. "720". */
    fun setVideoResolution(height: String) {
        videoResolution = height.toIntOrNull() ?: 0
    }

    /**
     * The qualities the stream offers, best first ("720p", "480p"...; the menu adds "Auto"), as
     * the track selector maps them, else the playing video's height; none before either is known.
     */
    fun getVideoQualities(): ArrayList<String> {
        val qualities = ArrayList<String>()
        val info = trackSelector?.currentMappedTrackInfo
        val heights = sortedSetOf(compareByDescending<Int> { it })
        if (info != null) for (renderer in 0 until info.rendererCount) {
            if (info.getRendererType(renderer) != C.TRACK_TYPE_VIDEO) continue
            val groups = info.getTrackGroups(renderer)
            for (g in 0 until groups.length) {
                val group = groups.get(g)
                for (t in 0 until group.length) {
                    val height = group.getFormat(t).height
                    if (height > 0) heights.add(height)
                }
            }
        }
        if (heights.isEmpty() && videoResolution > 0) heights.add(videoResolution)
        heights.forEach { qualities.add("${it}p") }
        return qualities
    }

    // ==== chat and metadata ====

    fun isChatEnabled(): Boolean = settings.chatEnabled && latestMetaData.privateChatStatus != CHAT_DISABLED

    /** The session's metadata as the tutor last set it (pinned chat, blocked users, hand raise, mic, cam). */
    fun getMetaDataValues(): LiveData<HMSMetaDataValues> = metaDataValues

    /**
     * Keeps the latest metadata: whether the user's blocked state changed and what the tutor did
     * (0 pinned a message, 1 blocked someone); the media and hand raise follow it.
     */
    fun setLatestMetaData(values: HMSMetaDataValues) {
        val wasBlocked = isUserBlocked()
        val previous = latestMetaData
        latestMetaData = values
        val blocked = isUserBlocked()
        if (wasBlocked != blocked) blockStatusChanged = true
        metaDataActionType = when {
            values.pinnedChat.messageId != null && values.pinnedChat.messageId != previous.pinnedChat.messageId -> 0
            values.blockedUserIds.size > previous.blockedUserIds.size -> 1
            else -> -1
        }
        if (!values.hr) handRaiseEnabled = false
        mutedByTutor = values.mic == false && !isTutor() && speakerMode
        metaDataValues.update(values)
    }

    fun isBlockStatusChanged(): Boolean = blockStatusChanged

    fun setBlockStatusChanged(changed: Boolean) {
        blockStatusChanged = changed
    }

    fun isUserBlocked(): Boolean = dataManager.userId != null && latestMetaData.blockedUserIds.contains(dataManager.userId)

    /** The name shown in the blocked/unblocked message: the user's own. */
    fun getBlockedUserName(): String = participantName ?: dataManager.userName ?: ""

    /** What the tutor's last metadata change did: 0 pinned a message, 1 blocked a user, -1 neither. */
    fun getMetaDataActionType(): Int = metaDataActionType

    fun setSidePanelOpen(open: Boolean) {
        sidePanelOpen = open
    }

    fun setSideSheetExpanded(expanded: Boolean) {
        sideSheetExpanded = expanded
    }

    fun isSideSheetExpanded(): Boolean = sideSheetExpanded

    /** The side panel's fragment with this tag was closed. */
    fun closeFragment(tag: String) {
        sidePanelOpen = false
        addEventLog("closed $tag", "closeFragment")
    }

    /** The second tab (polls) is hidden for a student while no poll runs. */
    fun shouldHideSecondTab(): Boolean = !isTutor() && pollData == null

    // ==== hand raise ====

    fun setAllowHandraise(allowed: Boolean) {
        handRaiseAllowed = allowed
    }

    fun setHandraiseAllowedForStudent(allowed: Boolean) {
        handRaiseAllowed = allowed
    }

    fun isHandRaiseAllowed(): Boolean = handRaiseAllowed

    fun setHandraiseEnabled(enabled: Boolean) {
        handRaiseEnabled = enabled
    }

    fun setHandRaiseEnabled(enabled: Boolean) {
        handRaiseEnabled = enabled
    }

    fun setHandraiseAvailable(available: Boolean) {
        handRaiseEnabled = available
        handRaiseVisible = available
    }

    fun isHandraiseEnabled(): Boolean = handRaiseEnabled

    fun isHandRaiseEnabled(): Boolean = handRaiseEnabled

    fun setHandraiseVisible(visible: Boolean) {
        handRaiseVisible = visible
    }

    fun setHandraiseButtonVisible(visible: Boolean) {
        handRaiseVisible = visible
    }

    fun isHandraiseVisible(): Boolean = handRaiseVisible

    fun isHandRaised(): Boolean = handRaised

    fun setHandRaised(raised: Boolean) {
        handRaised = raised
        SessionStore.isHandRaised = raised
    }

    /** Whether a student is on stage (an accepted hand) in the room. */
    fun setHandRaiseActive(active: Boolean) {
        handRaiseActive = active
    }

    fun isHandRaiseActive(): Boolean = handRaiseActive

    fun getHandRaiseStatus(): LiveData<HandraiseStatus> = handRaiseStatus

    private fun applyHandRaiseStatus(status: HandraiseStatus) {
        val old = handRaiseStatus.value ?: HandraiseStatus.HR_NONE
        if (old != status) previousHandraiseStatus = old
        handRaiseStatus.update(status)
        setHandRaised(status == HandraiseStatus.HR_REQ || status == HandraiseStatus.HR_ACC)
        handRaiseAcceptStatus.update(status == HandraiseStatus.HR_ACC)
        if (status == HandraiseStatus.HR_ACC) handRaiseActive = true
        if (!isTutor()) {
            if (status == HandraiseStatus.HR_ACC && old != HandraiseStatus.HR_ACC) studentMuteChanges.update(false)
            else if (old == HandraiseStatus.HR_ACC && status != HandraiseStatus.HR_ACC) studentMuteChanges.update(true)
        }
    }

    fun setHandraiseStatus(status: HandraiseStatus) = applyHandRaiseStatus(status)

    fun setHandRaiseStatus(status: HandraiseStatus) = applyHandRaiseStatus(status)

    /** As setHandRaiseStatus, for a change heard from the tutor. */
    fun setHandRaiseState(status: HandraiseStatus) = applyHandRaiseStatus(status)

    /** The student's own request (HR_REQ): the hand is up from now. */
    fun setStudentHandRaiseStatus(status: HandraiseStatus) = applyHandRaiseStatus(status)

    fun setPreviousHandraiseStatus(status: HandraiseStatus) {
        previousHandraiseStatus = status
    }

    fun getPreviousHandraiseStatus(): HandraiseStatus = previousHandraiseStatus

    fun setHandraiseRequested(requested: Boolean) {
        handraiseRequested = requested
    }

    /** The status the user rests in now: the raised hand's, else none. */
    fun getCurrentStatus(): HandraiseStatus =
        if (handRaised) handRaiseStatus.value ?: HandraiseStatus.HR_NONE else HandraiseStatus.HR_NONE

    /** 96 when the tutor rejected the hand, 97 when an accepted hand was ended, else 0. */
    fun getHandRaiseStatusCode(): Int = when (previousHandraiseStatus) {
        HandraiseStatus.HR_REQ_REJ -> REJECTED_CODE
        HandraiseStatus.HR_REQ_ACC_WITHDRAW -> ENDED_CODE
        else -> when (handRaiseStatus.value) {
            HandraiseStatus.HR_REQ_REJ -> REJECTED_CODE
            HandraiseStatus.HR_REQ_ACC_WITHDRAW -> ENDED_CODE
            else -> 0
        }
    }

    /** The request goes over the backend too (not only through the room). */
    fun setIsHandRaisedOverInternet(overInternet: Boolean) {
        handRaisedOverInternet = overInternet
    }

    /** The student raises the hand (true) or takes it down: the tutor is told through the room and the backend. */
    fun setHandRaiseByStudent(raised: Boolean) {
        sendHandraiseAction(if (raised) HandraiseStatus.HR_REQ else HandraiseStatus.HR_REQ_WITHDRAW)
    }

    /** Withdraws or otherwise changes the student's hand: sent, then kept. */
    fun updateHandRaiseStatus(status: HandraiseStatus) {
        sendHandraiseAction(status)
        applyHandRaiseStatus(status)
    }

    /**
     * Tells the tutor of the student's hand: the status goes in the student's metadata in the
     * room (the tutor hears METADATA_CHANGED) and to the backend, which keeps the session's hands.
     */
    fun sendHandraiseAction(status: HandraiseStatus) {
        handraiseRequested = status == HandraiseStatus.HR_REQ
        SessionHolder.getHmsSdk()?.changeMetadata(Gson().toJson(HmsStudentMetaData(status.name)), object : HMSActionResultListener {
            override fun onSuccess() {
                addEventLog("hand raise ${status.name} sent", "sendHandraiseAction")
            }

            override fun onError(error: HMSException) {
                addEventLog("hand raise ${status.name} not sent: ${error.message}", "sendHandraiseAction")
            }
        })
        if (liveSessionId == -1 || (!handRaisedOverInternet && status != HandraiseStatus.HR_REQ)) return
        val body = sessionBody().apply {
            addProperty("status", status.name)
            addProperty("userId", dataManager.userId)
        }
        api().handRaise(dataManager.bearer(), body).run({ answer ->
            addEventLog("hand raise now ${answer.data?.status}", "sendHandraiseAction")
        }, { error ->
            addEventLog("hand raise refused: ${reason(error)}", "sendHandraiseAction")
            if (status == HandraiseStatus.HR_REQ) {
                applyHandRaiseStatus(HandraiseStatus.HR_NONE)
                errorMessage.value = reason(error)
            }
        })
    }

    // ==== polls ====

    /**
     * The tutor puts the poll to the session: the backend keeps it (and counts its answers) and
     * the room's students get it as a POLL_CREATED message. With start false it is only kept.
     */
    fun publishPoll(poll: CreatedPollData?, start: Boolean) {
        poll ?: return
        setPollData(poll)
        if (!start) return
        val body = sessionBody().apply {
            addProperty("pollId", poll.pollId)
            addProperty("question", poll.question)
            addProperty("duration", poll.duration ?: DEFAULT_POLL_SECONDS)
            add("options", JsonArray().apply { poll.optionList?.forEach { add(it.text) } })
        }
        api().createPoll(dataManager.bearer(), body).run({ answer ->
            val created = answer.data ?: poll
            pollData = created
            SessionHolder.getHmsSdk()?.sendBroadcastMessage(Gson().toJson(created), POLL_CREATED, object : HMSMessageResultListener {
                override fun onSuccess(hmsMessage: HMSMessage) {
                    addEventLog("poll ${created.pollId} sent", "publishPoll")
                }

                override fun onError(error: HMSException) {
                    addEventLog("poll not sent: ${error.message}", "publishPoll")
                }
            })
        }, { error ->
            errorMessage.value = reason(error)
            setPollData(null)
        })
    }

    /** Shows the poll (with its results filled in) to the user. */
    fun showPoll(poll: CreatedPollData?) {
        setPollData(poll)
        setPollVisible(poll != null)
    }

    fun setPollData(poll: CreatedPollData?) {
        pollData = poll
        createdPollDataLiveData.update(poll != null)
        if (poll == null) bitratePopupMenuLiveData.update(false)
    }

    fun getPollData(): CreatedPollData? = pollData

    fun setPollVisible(visible: Boolean) {
        pollVisible = visible
    }

    fun isPollVisible(): Boolean = pollVisible

    fun hasPollResponses(): Boolean = !pollResponses.isNullOrEmpty()

    fun setPollResponses(responses: ArrayList<PollResultData>) {
        pollResponses = responses
        bitratePopupMenuLiveData.update(responses.isNotEmpty())
    }

    fun getPollResponses(): ArrayList<PollResultData> = pollResponses ?: ArrayList()

    /** Answers the backend has not taken yet; they go to it while the connection is up. */
    fun getPendingPollSubmissions(): MutableList<SubmitPollData> = pendingPollSubmissions

    fun submitPendingPolls() {
        for (answer in pendingPollSubmissions.toList()) {
            api().answerPoll(dataManager.bearer(), answer).run({
                pendingPollSubmissions.remove(answer)
            }, { error ->
                // A refused answer (poll over, already answered) is dropped; one that did not arrive stays.
                if (error.kind != RetrofitException.Kind.NETWORK) pendingPollSubmissions.remove(answer)
                addEventLog("poll answer: ${reason(error)}", "submitPendingPolls")
            })
        }
    }

    /** The room's peers on the WebRTC stage (students watching over WebRTC, or speaking). */
    fun getWebRtcResponseList(): List<HMSPeer> =
        SessionHolder.getHmsSdk()?.getPeers()?.filter { it.hmsRole.name == ROLE_STUDENT_WEBRTC || it.hmsRole.name == ROLE_HAND_RAISE }
            ?: emptyList()

    override fun onCleared() {
        isClosing = true
        super.onCleared()
    }

    // ---- what the screen's holders are ----

    /** The user as a participant of the room. */
    class LocalParticipant {
        /** Whether the user is in the 100ms room (a tutor, or a student speaking), not only watching the stream. */
        var isHmsParticipant: Boolean = false

        /** The mic in the 100ms room; null until known. */
        var isAudioEnabled: Boolean? = null
            private set

        /** The mic as the stream-watching screen shows it. */
        val audioEnabledLiveData = MutableLiveData(true)

        fun setAudioEnabled(enabled: Boolean) {
            isAudioEnabled = enabled
            if (Looper.myLooper() == Looper.getMainLooper()) audioEnabledLiveData.value = enabled
            else audioEnabledLiveData.postValue(enabled)
        }
    }

    /** What the user may switch on in the session. */
    class MediaPermissions(private val audio: Boolean, private val video: Boolean) {
        fun isAudioAllowed(): Boolean = audio
        fun isVideoAllowed(): Boolean = video
    }

    /** The room's settings in force: whether the connection is watched, and hand raise (hr). */
    data class SessionSettings(val isEnabled: Boolean, val hr: Boolean)

    /**
     * The device's connection as the screen sees it: the internet (reachable) and the network
     * (an interface up), each paused while the session does not watch it.
     */
    class SessionState {
        @Volatile var internetUpdatePaused = false
        @Volatile var networkUpdatePaused = false
        @Volatile var reconnecting = false
        val internetAvailable = MutableLiveData<Boolean>()
        val networkAvailable = MutableLiveData<Boolean>()
    }

    /** Whether the room falls back (to audio only) when the video cannot get through. */
    class RoomState {
        val useFallback = MutableLiveData(false)
        @Volatile var isFallbackActive = false
    }

    /** The session's connection updates as the screen observes them. */
    class NetworkMonitor(state: SessionState) {
        /** The internet is reachable. */
        val connectionLiveData: LiveData<Boolean> = state.internetAvailable

        /** A network interface is up. */
        val networkStatus: LiveData<Boolean> = state.networkAvailable
    }

    companion object {
        private const val TAG = "@@LiveSessionViewModel"
        private const val AGORA = 1
        const val JOIN_FAILED = 0
        const val START_FAILED = 1
        const val END_FAILED = 2
        const val REJECTED_CODE = 96
        const val ENDED_CODE = 97
        const val POLL_CREATED = "POLL_CREATED"
        private const val PRIVATE_CHAT = "TUTOR_ONLY"
        private const val CHAT_DISABLED = "CHAT_DISABLED"
        private const val ROLE_TUTOR = "tutor"
        private const val ROLE_STUDENT = "student"
        private const val ROLE_STUDENT_WEBRTC = "studentwebrtc"
        private const val ROLE_HAND_RAISE = "studenthandraise"
        private const val DEFAULT_POLL_SECONDS = 60
        private const val MAX_LOG = 200
        private const val NO_NETWORK = "No internet connection"
    }
}
