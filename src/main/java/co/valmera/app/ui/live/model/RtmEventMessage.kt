package co.valmera.app.ui.live.model

/**
 * A control message of a live class's chat channel (JSON in the message text): type names what
 * happened (e.g. "PARTICIPANT_CONNECTED", "RAISE_HAND", "ALLOW_CHAT_MESSAGES"), userId whom it is about,
 * content what a request says.
 */
class RtmEventMessage {
    var messageId: String? = null
    var timestamp: Long? = null
    var type: String? = null
    var userId: String? = null
    var content: String? = null
    var name: String? = null
}

/** A chat line of a live class: who sent it (id and name), the text and when. */
data class ChatMessage(
    val userId: String?,
    val name: String?,
    val text: String,
    val timestamp: Long,
    val isPrivate: Boolean = false
)

/** A person in the tutor's participant list; handRaised while the person's hand is up. */
class Participant(val userId: String?, var handRaised: Boolean)
