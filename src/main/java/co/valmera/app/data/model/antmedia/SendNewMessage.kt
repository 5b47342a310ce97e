package co.valmera.app.data.model.antmedia

/** A chat message as it travels in the room's messages (JSON): its sender and text. */
data class SendNewMessage(
    val user: User,
    val message: String?
) {
    /** The message's sender. */
    data class User(
        val id: Int?,
        val name: String?,
        val imageUrl: String?
    )
}
