package co.valmera.app.ui.antmedia.ui.session.helpers.participants

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.antmedia.events.ChatDisabledEvent
import co.valmera.app.ui.antmedia.events.ChatEnabledEvent
import co.valmera.app.ui.live.chat.ChatMessageType
import co.valmera.app.ui.live.events.RoomUpdatedEvent
import co.valmera.app.ui.live.model.ParticipantStatus
import co.valmera.app.utils.Logger
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRole
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The live session's one holder: the room's 100ms SDK (built by the activity, handed out to every
 * part of the session), the participants of the room, the chat's messages and unread count, the
 * session's event bus, and the tutor's mic, camera and chat state as the room last heard it.
 */
object SessionHolder {

    private const val TAG = "SessionHolder"

    private const val TUTOR_ROLE = "tutor"

    @Volatile
    private var hmsSdk: HMSSDK? = null

    /** Copy-on-write, so the list can be walked while a participant is added or removed. */
    private val participants = CopyOnWriteArrayList<RoomParticipants>()
    private val participantsLiveData = MutableLiveData<List<RoomParticipants>>(emptyList())
    private val participantEvents = CopyOnWriteArrayList<Events>()

    private val messages = CopyOnWriteArrayList<Messages>()
    private val unreadCount = AtomicInteger(0)
    private val chatCount = MutableLiveData(0)
    private val chatAllowed = AtomicBoolean(true)

    private val eventBus = SessionEventBus(::onEventPosted)

    @Volatile
    private var micMuted = false

    @Volatile
    private var videoDisabled = false

    @Volatile
    private var tutorJoined = false

    @Volatile
    private var sessionJoined = false

    // ---- the room's SDK

    /** The SDK of the room this device is in (or about to join); null before one is built and after release. */
    @JvmStatic
    fun getHmsSdk(): HMSSDK? = hmsSdk

    /** Holds a newly built SDK; one that was held before leaves its room first, so one device is one peer. */
    @JvmStatic
    fun setHmsSdk(sdk: HMSSDK?) {
        val previous = hmsSdk
        hmsSdk = sdk
        if (previous != null && previous !== sdk && previous.room != null) {
            Logger.d(TAG, "setHmsSdk: leaving the room of the previous SDK")
            previous.leave()
        }
    }

    /** The name this device joined the room under (the HMSConfig user name); empty before joining. */
    val name: String
        get() = hmsSdk?.localPeer?.name ?: ""

    /**
     * Ends the session's hold on the room: leaves it if still in it, drops the SDK and forgets the
     * participants, messages, kept events and media state.
     */
    @JvmStatic
    fun release() {
        val sdk = hmsSdk
        hmsSdk = null
        if (sdk?.room != null) sdk.leave()
        participants.clear()
        participantEvents.clear()
        participantsLiveData.publish(emptyList())
        messages.clear()
        unreadCount.set(0)
        chatCount.publish(0)
        chatAllowed.set(true)
        eventBus.clear()
        micMuted = false
        videoDisabled = false
        tutorJoined = false
        sessionJoined = false
        Logger.d(TAG, "release: session state cleared")
    }

    // ---- the local peer's media

    /** Turns the local microphone on or off in the room (the kept mic state, the user's choice, stays). */
    @JvmStatic
    fun toggleAudio(enabled: Boolean) {
        hmsSdk?.localPeer?.audioTrack?.setMute(!enabled)
    }

    /** Turns the local camera on or off in the room (the kept camera state stays). */
    @JvmStatic
    fun toggleVideo(enabled: Boolean) {
        hmsSdk?.localPeer?.videoTrack?.setMute(!enabled)
    }

    /**
     * The tutor turned the microphone on or off: kept, and when the local peer is the tutor the
     * room hears TUTOR_MIC_UNMUTED / TUTOR_MIC_MUTED and the tutor's metadata carries the new state.
     */
    @JvmStatic
    fun setAudioEnabled(enabled: Boolean) {
        micMuted = !enabled
        announceTutorState(if (enabled) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED")
    }

    /** As setAudioEnabled, for the camera: TUTOR_VIDEO_ENABLED / TUTOR_VIDEO_DISABLED. */
    @JvmStatic
    fun setVideoEnabled(enabled: Boolean) {
        videoDisabled = !enabled
        announceTutorState(if (enabled) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED")
    }

    /**
     * Keeps the tutor's mic, camera and chat state as it is at join time, for the metadata the
     * tutor joins with; `label` names whose state it is (the tutor's name or the session), for the log.
     */
    @JvmStatic
    fun updateTutorState(micMuted: Boolean, videoDisabled: Boolean, chatDisabled: Boolean, label: String?) {
        this.micMuted = micMuted
        this.videoDisabled = videoDisabled
        chatAllowed.set(!chatDisabled)
        Logger.d(TAG, "updateTutorState: $label: micMuted=$micMuted videoDisabled=$videoDisabled chatDisabled=$chatDisabled")
    }

    @JvmStatic
    fun isChatDisabled(): Boolean = !chatAllowed.get()

    /** Whether students may chat; follows the tutor's CHAT_ENABLED / CHAT_DISABLED events. */
    @JvmStatic
    fun isChatAllowed(): AtomicBoolean = chatAllowed

    /**
     * Sends the kept tutor state to the room now: the local peer's metadata gets the mic, camera
     * and chat state (its other fields kept). Fails when no room is joined.
     */
    @JvmStatic
    fun execute(listener: HMSActionResultListener) {
        val sdk = hmsSdk
        val local = sdk?.localPeer
        if (sdk == null || local == null || sdk.room == null) {
            listener.onError(HMSException(400, "NOT_JOINED", "No room joined", null))
            return
        }
        sdk.changeMetadata(Gson().toJson(tutorMetaData(local.metadata)), listener)
    }

    private fun tutorMetaData(current: String?): HMSMetaData {
        val kept = try {
            current?.takeIf { it.isNotBlank() }?.let { Gson().fromJson(it, HMSMetaData::class.java) }
        } catch (e: Exception) {
            null
        } ?: HMSMetaData()
        return kept.copy(
            micStatus = if (micMuted) "TUTOR_MIC_MUTED" else "TUTOR_MIC_UNMUTED",
            videoStatus = if (videoDisabled) "TUTOR_VIDEO_DISABLED" else "TUTOR_VIDEO_ENABLED",
            chatStatus = if (chatAllowed.get()) "CHAT_ENABLED" else "CHAT_DISABLED"
        )
    }

    private fun announceTutorState(type: String) {
        val sdk = hmsSdk ?: return
        if (sdk.localPeer?.hmsRole?.name != TUTOR_ROLE || sdk.room == null) return
        sdk.sendBroadcastMessage("", type, loggingMessageListener(type))
        execute(object : HMSActionResultListener {
            override fun onSuccess() {
                Logger.d(TAG, "tutor metadata updated: $type")
            }

            override fun onError(error: HMSException) {
                Logger.e(TAG, "tutor metadata not updated: $type: ${error.message}")
            }
        })
    }

    private fun loggingMessageListener(type: String) = object : HMSMessageResultListener {
        override fun onSuccess(hmsMessage: HMSMessage) {
            Logger.d(TAG, "sent $type")
        }

        override fun onError(error: HMSException) {
            Logger.e(TAG, "$type not sent: ${error.message}")
        }
    }

    // ---- participants

    /** The room's participants as the session lists them; safe to walk while it changes. */
    @JvmStatic
    fun getParticipants(): MutableList<RoomParticipants> = participants

    /** The participants as last published by refresh(). */
    @JvmStatic
    fun getParticipantsLiveData(): LiveData<List<RoomParticipants>> = participantsLiveData

    /**
     * Drops participants whose peer is no longer in the room (when a room is joined) and publishes
     * the list.
     */
    @JvmStatic
    fun refresh() {
        val inRoom = hmsSdk?.takeIf { it.room != null }?.peers?.map { it.peerID }?.toSet()
        if (inRoom != null) {
            participants.removeAll { p -> p.hmsPeer != null && p.hmsPeer?.peerID !in inRoom }
        }
        participantsLiveData.publish(ArrayList(participants))
    }

    /**
     * A peer joined the room: listed once (a peer already listed is updated in place), with its
     * mic and camera state and the hand-raise metadata it carries. The room hears RoomUpdatedEvent.
     */
    @JvmStatic
    fun onParticipantJoined(join: JoinSession, peer: HMSPeer) {
        Logger.d(TAG, "onParticipantJoined: $join")
        val isTutor = peer.hmsRole.name == TUTOR_ROLE
        val metaData = studentMetaData(peer.metadata)
        val existing = participants.firstOrNull { it.hmsPeer?.peerID == peer.peerID }
        if (existing != null) {
            existing.name = peer.name
            existing.hmsPeer = peer
            existing.studentMetaData = metaData ?: existing.studentMetaData
        } else {
            participants.add(
                RoomParticipants(
                    peer.name,
                    peer.peerID,
                    android.R.drawable.sym_contact_card,
                    peer.audioTrack?.isMute ?: true,
                    !(peer.videoTrack?.isMute ?: true),
                    ParticipantStatus.NONE.ordinal,
                    if (isTutor) 0 else 1,
                    peer.customerUserID?.toIntOrNull(),
                    peer.customerUserID,
                    metaData?.handraiseStatus == "HR_REQ",
                    peer,
                    metaData
                )
            )
        }
        refresh()
        eventBus.post(RoomUpdatedEvent())
    }

    /**
     * A participant left (or an old entry of a peer that joined again is dropped): the entries
     * whose connection or peer id is one of the event's ids go; when none is, those whose user id
     * is (so a later entry of the same user stays when the peer is known). The room hears
     * RoomUpdatedEvent.
     */
    @JvmStatic
    fun onParticipantLeft(event: Events) {
        val ids = setOfNotNull(event.connectionId, event.uniqueId).filter { it.isNotEmpty() }.toSet()
        val removed = participants.filter { p -> p.connectionID in ids || p.hmsPeer?.peerID in ids }
            .ifEmpty { participants.filter { p -> p.hmsUniqueID in ids || p.uniqueID?.toString() in ids } }
        participants.removeAll(removed.toSet())
        Logger.d(TAG, "onParticipantLeft: ${event.name}: removed ${removed.size}")
        refresh()
        eventBus.post(RoomUpdatedEvent())
    }

    /** Records a participant's departure (as the room reported it) and takes them off the list. */
    @JvmStatic
    fun addEvent(event: Events) {
        participantEvents.add(event)
        onParticipantLeft(event)
    }

    /** The arrivals and departures recorded so far. */
    @JvmStatic
    fun getEvents(): List<Events> = ArrayList(participantEvents)

    /** Whether this customer id is a tutor already listed in the room (a tutor joining again). */
    @JvmStatic
    fun isTutorJoined(customerUserId: String?): Boolean =
        customerUserId != null && participants.any { it.role == 0 && it.hmsUniqueID == customerUserId }

    @JvmStatic
    fun setTutorJoined(joined: Boolean) {
        tutorJoined = joined
    }

    @JvmStatic
    fun isTutorJoined(): Boolean = tutorJoined

    /** A student joined through the HLS stream (no room peer): the session counts as joined. */
    @JvmStatic
    fun onSessionJoined() {
        sessionJoined = true
        Logger.d(TAG, "onSessionJoined")
    }

    @JvmStatic
    fun isSessionJoined(): Boolean = sessionJoined || hmsSdk?.room != null

    private fun studentMetaData(metadata: String?): HmsStudentMetaData? = try {
        metadata?.takeIf { it.isNotBlank() }?.let { Gson().fromJson(it, HmsStudentMetaData::class.java) }
    } catch (e: Exception) {
        null
    }

    // ---- chat

    /**
     * A chat message was received or sent: kept for the chat list; a received one counts as
     * unread. The count is published either way, so the chat list shows the new message.
     */
    @JvmStatic
    fun addMessage(message: Messages) {
        messages.add(message)
        val unread = if (message.messageType == ChatMessageType.OUTGOING_MESSAGE.ordinal) unreadCount.get()
        else unreadCount.incrementAndGet()
        chatCount.publish(unread)
    }

    @JvmStatic
    fun getMessages(): List<Messages> = ArrayList(messages)

    /** The number of chat messages not read yet. */
    @JvmStatic
    fun getChatCount(): LiveData<Int> = chatCount

    /** The chat was opened: its messages count as read. */
    @JvmStatic
    fun onChatOpened() {
        resetUnreadCount()
    }

    @JvmStatic
    fun resetUnreadCount() {
        unreadCount.set(0)
        chatCount.publish(0)
    }

    // ---- events and messages to the room

    @JvmStatic
    fun eventBus(): SessionEventBus = eventBus

    private fun onEventPosted(event: Any) {
        when (event) {
            is ChatEnabledEvent -> chatAllowed.set(true)
            is ChatDisabledEvent -> chatAllowed.set(false)
        }
    }

    /** Sends a student's poll answer to the tutor of the room (a POLL_RESPONSE message). */
    @JvmStatic
    fun sendPollResponse(data: SubmitPollData) {
        val sdk = hmsSdk
        if (sdk == null || sdk.room == null) {
            Logger.e(TAG, "sendPollResponse: no room joined; answer to poll ${data.pollId} not sent")
            return
        }
        sdk.sendGroupMessage(Gson().toJson(data), "POLL_RESPONSE", listOf(HMSRole(TUTOR_ROLE)), loggingMessageListener("POLL_RESPONSE"))
    }

    /** A stream event (the stream at `url` started, or failed with `code`): posted on the event bus. */
    @JvmStatic
    fun sendStreamEvent(isError: Boolean, code: Int, url: String) {
        Logger.d(TAG, "sendStreamEvent: error=$isError code=$code url=$url")
        eventBus.post(StreamEvent(isError, code, url))
    }
}

/**
 * Sets the value at once on the main thread (a postValue whose posted message never runs would
 * keep every later postValue from being delivered), and posts it from other threads.
 */
private fun <T> MutableLiveData<T>.publish(value: T) {
    if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) setValue(value) else postValue(value)
}

/** The session's stream at `url` started (isError false) or failed; `code` says which event it is. */
data class StreamEvent(val isError: Boolean, val code: Int, val url: String)
