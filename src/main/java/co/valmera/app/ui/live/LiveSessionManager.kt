package co.valmera.app.ui.live

import android.content.Context
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.ui.live.events.AttendeeCountEvent
import co.valmera.app.ui.live.events.ChatMessageEvent
import co.valmera.app.ui.live.events.HandRaiseAcceptedEvent
import co.valmera.app.ui.live.events.HandRaiseDeclinedEvent
import co.valmera.app.ui.live.events.HandRaiseRequestEvent
import co.valmera.app.ui.live.events.HandRaisedEvent
import co.valmera.app.ui.live.events.LiveEvent
import co.valmera.app.ui.live.events.ParticipantConnectedEvent
import co.valmera.app.ui.live.events.PrivateMessageEvent
import co.valmera.app.ui.live.events.RaiseHandToggleEvent
import co.valmera.app.ui.live.events.RemoveFromStageEvent
import co.valmera.app.ui.live.events.RtmConnectionStateEvent
import co.valmera.app.ui.live.events.SessionEndedEvent
import co.valmera.app.ui.live.events.StudentListUpdatedEvent
import co.valmera.app.ui.live.events.TutorVideoToggleEvent
import co.valmera.app.ui.live.events.UserJoinedEvent
import co.valmera.app.ui.live.model.ChatMessage
import co.valmera.app.ui.live.model.Participant
import co.valmera.app.ui.live.model.RtmEventMessage
import co.valmera.app.utils.Logger
import com.google.gson.Gson
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import io.agora.rtm.RtmStatusCode
import io.agora.rtm.SendMessageOptions
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/** The live class's events, posted by LiveSessionManager and the room screen for the room's screens. */
class LiveEventBus {
    private val subject = PublishSubject.create<LiveEvent>().toSerialized()

    fun post(event: LiveEvent) = subject.onNext(event)

    fun toObservable(): Observable<LiveEvent> = subject
}

/** Whether students may write in the class chat; the tutor switches it. */
class ChatState {
    private var chatEnabled = true

    fun setChatEnabled(enabled: Boolean) {
        chatEnabled = enabled
    }

    fun isChatEnabled(): Boolean = chatEnabled
}

/** Holds the class's messaging client (Agora RTM). */
class RtmManager(private val rtmClient: RtmClient) {
    fun getRtmClient(): RtmClient = rtmClient
}

/**
 * The state of the Agora live class in progress, shared by its screens: the messaging client logged in
 * as this user and joined to the class's channel, the chat, who is in the class and whose hand is up,
 * and the event bus that tells the screens what happened. Control messages travel as JSON
 * RtmEventMessages: to the channel (chat, switches, polls, stage) or to one peer (hands).
 */
class LiveSessionManager private constructor() {

    private val eventBus = LiveEventBus()
    private val gson = Gson()
    private var rtmManager: RtmManager? = null
    private var channel: RtmChannel? = null
    private var chatState = ChatState()
    private var tutorUserId = -1
    private var isTutor = false
    private var userId = -1
    private var userName: String? = null
    private var userImage: String? = null
    private var rtmToken: String? = null
    private var sessionTitle: String? = null
    private var orgId: String? = null
    private var sessionId: String? = null
    private var userType: String? = null
    private var attendeeCount = 1
    private var raiseHandEnabled = true
    private var connectionState = "DISCONNECTED"
    private val participants = mutableListOf<Participant>()
    private val studentMap = LinkedHashMap<String, StudentBaseModel>()
    private val connectedUsers = LinkedHashSet<String>()
    private val onStage = LinkedHashSet<String>()
    private val messages = mutableListOf<ChatMessage>()

    fun getEventBus(): LiveEventBus = eventBus

    fun getRtmManager(): RtmManager? = rtmManager

    fun getChatState(): ChatState = chatState

    fun setTutorUserId(id: Int) {
        tutorUserId = id
    }

    /** The tutor's id in the room (the tutor's video uid). */
    fun getTutorUid(): Int = tutorUserId

    fun setIsTutor(tutor: Boolean) {
        isTutor = tutor
    }

    fun isTutor(): Boolean = isTutor

    fun setSessionInfo(title: String, orgId: String?, sessionId: String, userType: String?) {
        sessionTitle = title
        this.orgId = orgId
        this.sessionId = sessionId
        this.userType = userType
    }

    fun setUserName(name: String?) {
        userName = name
    }

    fun setUserImage(image: String?) {
        userImage = image
    }

    fun setRtmToken(token: String?) {
        rtmToken = token
    }

    fun getAttendeeCount(): Int = attendeeCount

    fun isRaiseHandEnabled(): Boolean = raiseHandEnabled

    fun setRaiseHandEnabled(enabled: Boolean) {
        raiseHandEnabled = enabled
    }

    /** "CONNECTED" once this user is in the class's channel. */
    fun getConnectionState(): String = connectionState

    /** The tutor's list of people in the class. */
    fun getParticipants(): MutableList<Participant> = participants

    /** The class's students by id, as the tutor loaded them. */
    fun getStudentMap(): MutableMap<String, StudentBaseModel> = studentMap

    /** The class chat so far, oldest first. */
    fun getMessages(): List<ChatMessage> = messages

    /** Starts a class afresh: a messaging client for the room's app id, with nothing left of an earlier class. */
    fun initRtm(appId: String, userId: Int, context: Context) {
        leaveRtmChannel()
        logoutRtm()
        rtmManager?.getRtmClient()?.release()
        rtmManager = null
        this.userId = userId
        chatState = ChatState()
        attendeeCount = 1
        raiseHandEnabled = true
        participants.clear()
        studentMap.clear()
        connectedUsers.clear()
        onStage.clear()
        messages.clear()
        rtmManager = try {
            RtmManager(RtmClient.createInstance(context.applicationContext, appId, clientListener))
        } catch (e: Exception) {
            Logger.e(TAG, "No messaging client: ${e.message}")
            null
        }
    }

    /** Logs in with the chat token and joins the class's channel; "CONNECTED" is posted once joined. */
    fun loginRtm(token: String, userId: Int, channelName: String, isRelogin: Boolean) {
        val client = rtmManager?.getRtmClient() ?: return
        setConnectionState("CONNECTING")
        client.login(token, userId.toString(), object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                joinChannel(client, channelName)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                Logger.e(TAG, "Chat login failed: $errorInfo")
                setConnectionState("ABORTED")
            }
        })
    }

    private fun joinChannel(client: RtmClient, channelName: String) {
        val joining = client.createChannel(channelName, channelListener) ?: return
        channel = joining
        joining.join(object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                setConnectionState("CONNECTED")
                refreshAttendees()
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                Logger.e(TAG, "Could not join the class chat: $errorInfo")
                setConnectionState("ABORTED")
            }
        })
    }

    private fun setConnectionState(state: String) {
        connectionState = state
        eventBus.post(RtmConnectionStateEvent(state))
    }

    /** Counts who is in the class's channel and posts the count. */
    fun refreshAttendees() {
        channel?.getMembers(object : ResultCallback<List<RtmChannelMember>> {
            override fun onSuccess(responseInfo: List<RtmChannelMember>?) {
                attendeeCount = responseInfo?.size ?: attendeeCount
                eventBus.post(AttendeeCountEvent(attendeeCount))
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                Logger.e(TAG, "No member count: $errorInfo")
            }
        })
    }

    fun sendChannelMessage(message: RtmMessage) {
        channel?.sendMessage(message, logged("channel message"))
    }

    /** A new control message of this type from this user. */
    private fun event(type: String): RtmEventMessage = RtmEventMessage().apply {
        messageId = UUID.randomUUID().toString()
        timestamp = System.currentTimeMillis()
        this.type = type
        userId = this@LiveSessionManager.userId.toString()
        name = userName
    }

    private fun send(event: RtmEventMessage) {
        val message = rtmManager?.getRtmClient()?.createMessage() ?: return
        message.text = gson.toJson(event)
        sendChannelMessage(message)
    }

    private fun sendToPeer(peer: String, event: RtmEventMessage, callback: ResultCallback<Void>) {
        val client = rtmManager?.getRtmClient() ?: return
        val message = client.createMessage()
        message.text = gson.toJson(event)
        client.sendMessageToPeer(peer, message, SendMessageOptions(), callback)
    }

    /**
     * Sends a chat line to the class, and keeps it in this user's chat. False, with nothing sent, while
     * the line is blank, the chat is not connected, or the tutor stopped students' chat.
     */
    fun sendChatMessage(text: String): Boolean {
        if (text.isBlank() || connectionState != "CONNECTED") return false
        if (!isTutor && !chatState.isChatEnabled()) return false
        val event = event("CHAT_MESSAGE").apply { content = text.trim() }
        send(event)
        messages.add(ChatMessage(event.userId, userName, text.trim(), event.timestamp ?: 0L))
        return true
    }

    /** Notes that this user's chat connection is up (the screen announces it to the class). */
    fun notifyParticipantConnected(userId: String) {
        connectedUsers.add(userId)
        Logger.d(TAG, "$userId connected to the class chat")
    }

    /** A student asks the tutor to speak; HandRaisedEvent once the request reached the tutor. */
    fun raiseHand() {
        val request = event("RAISE_HAND").apply { content = "$userName wants to speak" }
        sendToPeer(tutorUserId.toString(), request, object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                eventBus.post(HandRaisedEvent())
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                Logger.e(TAG, "Raise hand not sent: $errorInfo")
            }
        })
    }

    /** The student userId leaves the stage (or puts the hand down); the tutor hears of it. */
    fun lowerHand(userId: Int) {
        if (connectionState != "CONNECTED") return
        sendToPeer(tutorUserId.toString(), event("LOWER_HAND").apply { this.userId = userId.toString() }, logged("lower hand"))
    }

    /** Whether the tutor let the student with this uid on stage (and has not taken it off). */
    fun isOnStage(uid: String?): Boolean = onStage.contains(uid)

    /** The tutor lets the student with this uid on stage (true) or declines (false). */
    fun answerHandRaise(uid: String, accept: Boolean) {
        participants.firstOrNull { it.userId == uid }?.handRaised = false
        if (accept) onStage.add(uid)
        sendToPeer(uid, event(if (accept) "ACCEPT_RAISE_HAND" else "DECLINE_RAISE_HAND"), logged("hand answer"))
    }

    /** The tutor takes the student with this uid off the stage. */
    fun removeFromStage(uid: String) {
        onStage.remove(uid)
        send(event("REMOVE_FROM_STAGE").apply { userId = uid })
    }

    /** Sends this student's poll answer to the class's tutor. */
    fun submitPoll(data: SubmitPollData) {
        send(event("POLL_SUBMIT").apply { content = gson.toJson(data) })
    }

    fun leaveRtmChannel() {
        channel?.leave(logged("leave"))
        channel?.release()
        channel = null
    }

    fun logoutRtm() {
        rtmManager?.getRtmClient()?.logout(logged("logout"))
        connectionState = "DISCONNECTED"
    }

    private fun logged(what: String) = object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {}

        override fun onFailure(errorInfo: ErrorInfo) {
            Logger.e(TAG, "$what failed: $errorInfo")
        }
    }

    /** A control message from fromUser, to the channel or (private) to this user alone. */
    private fun onControlMessage(text: String, fromUser: String, private: Boolean) {
        val message = try {
            gson.fromJson(text, RtmEventMessage::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        if (message.type in TUTOR_ONLY_TYPES && fromUser != tutorUserId.toString()) return
        when (message.type) {
            "CHAT_MESSAGE" -> {
                val line = ChatMessage(fromUser, message.name, message.content ?: "", message.timestamp ?: 0L, private)
                messages.add(line)
                eventBus.post(if (private) PrivateMessageEvent(line) else ChatMessageEvent(line))
            }
            "PARTICIPANT_CONNECTED" -> {
                if (isTutor && participants.none { it.userId == fromUser }) participants.add(Participant(fromUser, false))
                eventBus.post(ParticipantConnectedEvent(fromUser))
                eventBus.post(UserJoinedEvent(fromUser.toIntOrNull()))
            }
            "ALLOW_CHAT_MESSAGES", "STOP_CHAT_MESSAGES" -> chatState.setChatEnabled(message.type == "ALLOW_CHAT_MESSAGES")
            "ALLOW_RAISE_HAND", "STOP_RAISE_HAND" -> eventBus.post(RaiseHandToggleEvent(message.type == "ALLOW_RAISE_HAND"))
            "TUTOR_VIDEO_ON", "TUTOR_VIDEO_OFF" -> eventBus.post(TutorVideoToggleEvent(message.type == "TUTOR_VIDEO_ON"))
            "RAISE_HAND" -> if (isTutor) {
                val participant = participants.firstOrNull { it.userId == fromUser }
                if (participant != null) participant.handRaised = true else participants.add(Participant(fromUser, true))
                eventBus.post(HandRaiseRequestEvent(message))
            }
            "LOWER_HAND" -> {
                participants.firstOrNull { it.userId == fromUser }?.handRaised = false
                onStage.remove(fromUser)
                eventBus.post(StudentListUpdatedEvent())
            }
            "ACCEPT_RAISE_HAND" -> eventBus.post(HandRaiseAcceptedEvent())
            "DECLINE_RAISE_HAND" -> eventBus.post(HandRaiseDeclinedEvent())
            "REMOVE_FROM_STAGE" -> eventBus.post(RemoveFromStageEvent(message.userId))
            "SESSION_ENDED" -> eventBus.post(SessionEndedEvent(message.content))
            "POLL_CREATED" -> GoLiveActivity.pollCallback?.invoke(185, message.content ?: "", true)
            "POLL_RESULT" -> GoLiveActivity.pollCallback?.invoke(186, message.content ?: "", true)
        }
    }

    private val clientListener = object : RtmClientListener {
        override fun onConnectionStateChanged(state: Int, reason: Int) {
            if (state == RtmStatusCode.ConnectionState.CONNECTION_STATE_ABORTED) setConnectionState("ABORTED")
        }

        override fun onMessageReceived(message: RtmMessage, peerId: String) = onControlMessage(message.text, peerId, true)

        override fun onTokenExpired() {
            Logger.e(TAG, "Chat token expired")
        }
    }

    private val channelListener = object : RtmChannelListener {
        override fun onMemberCountUpdated(memberCount: Int) {
            attendeeCount = memberCount
            eventBus.post(AttendeeCountEvent(memberCount))
        }

        override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) =
            onControlMessage(message.text, fromMember.userId, false)

        override fun onMemberJoined(member: RtmChannelMember) {
            Logger.d(TAG, "${member.userId} joined the class chat")
        }

        override fun onMemberLeft(member: RtmChannelMember) {
            participants.removeAll { it.userId == member.userId }
        }
    }

    companion object {
        private const val TAG = "LiveSessionManager"
        private val TUTOR_ONLY_TYPES = setOf(
            "ALLOW_CHAT_MESSAGES", "STOP_CHAT_MESSAGES", "ALLOW_RAISE_HAND", "STOP_RAISE_HAND",
            "TUTOR_VIDEO_ON", "TUTOR_VIDEO_OFF", "ACCEPT_RAISE_HAND", "DECLINE_RAISE_HAND",
            "REMOVE_FROM_STAGE", "SESSION_ENDED", "POLL_CREATED", "POLL_RESULT"
        )
        private val instance = LiveSessionManager()

        @JvmStatic
        fun getInstance(): LiveSessionManager = instance
    }
}
