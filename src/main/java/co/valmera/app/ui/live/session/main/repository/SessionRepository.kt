package co.valmera.app.ui.live.session.main.repository

import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.RoomParticipants
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live session room's people: who is in it, the joins and leaves seen so far, and whether the
 * tutor is in. The room's callbacks and the screen both read and write it, so its lists are safe
 * to use from either thread.
 */
class SessionRepository {

    private val participants: MutableList<RoomParticipants> = CopyOnWriteArrayList()
    private val events: MutableList<Events> = CopyOnWriteArrayList()
    private var tutorJoined = false
    private var tutorUserId: String? = null

    fun getParticipants(): MutableList<RoomParticipants> = participants

    /** A join or leave, in the order they happened. */
    fun addEvent(event: Events) {
        events.add(event)
    }

    fun getEvents(): List<Events> = events.toList()

    fun setTutorJoined(joined: Boolean) {
        tutorJoined = joined
    }

    fun isTutorJoined(): Boolean = tutorJoined

    /**
     * Whether the tutor with this room id has been in the room before (so this join is a rejoin);
     * the id is remembered as the tutor's either way.
     */
    fun isTutorJoined(customerUserId: String?): Boolean {
        val seenBefore = customerUserId != null && customerUserId == tutorUserId
        tutorUserId = customerUserId
        return seenBefore
    }

    fun clear() {
        participants.clear()
        events.clear()
        tutorJoined = false
        tutorUserId = null
    }
}
