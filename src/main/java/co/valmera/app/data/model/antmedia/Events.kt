package co.valmera.app.data.model.antmedia

/**
 * A participant's arrival or departure in a live session, as the room's list of events keeps it:
 * whose connection and user it is, the event's message and type, and the participant's name.
 */
data class Events(
    val connectionId: String?,
    val uniqueId: String?,
    val message: String?,
    val eventType: Int,
    val isHandRaised: Boolean,
    val userType: Int,
    val name: String?,
    val imageUrl: String?
)
