package co.valmera.app.data.model.antmedia

/**
 * One chat message of a live session as the chat list shows it. messageType is a
 * ChatMessageType ordinal (incoming or outgoing).
 */
data class Messages(
    val name: String?,
    val message: String?,
    val time: String?,
    val messageType: Int,
    val userId: String?,
    val isBlocked: Boolean,
    val imageUrl: String?,
    val isFromTutor: Boolean
)
