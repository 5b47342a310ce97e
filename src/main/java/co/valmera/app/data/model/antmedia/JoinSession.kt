package co.valmera.app.data.model.antmedia

/**
 * Someone who joined the live session's room: the room connection (peer) id, whether a tutor,
 * the user's id, name, picture, stream and metadata, and the id the room knows the user by.
 */
data class JoinSession(
    val connectionId: String?,
    val isTutor: Boolean,
    val userId: String?,
    val name: String?,
    val imageUrl: String?,
    val streamId: String?,
    val metaData: String?,
    val hmsUniqueId: String?
)
