package co.valmera.app.ui.live.chat

/** Whether a live session's chat message was sent by this user or received from another. */
enum class ChatMessageType {
    OUTGOING_MESSAGE,
    INCOMING_MESSAGE
}
