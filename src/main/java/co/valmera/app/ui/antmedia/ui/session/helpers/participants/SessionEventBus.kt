package co.valmera.app.ui.antmedia.ui.session.helpers.participants

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The live session's event bus. Each posted event goes to every open observer channel and is also
 * kept, so an observer that starts later receives the kept events first; removeEvent drops a kept
 * event (events of one kind are equal, so a new instance finds it). onPost sees every event before
 * the observers do.
 */
class SessionEventBus(private val onPost: (Any) -> Unit = {}) {

    private val kept = CopyOnWriteArrayList<Any>()
    private val observers = CopyOnWriteArrayList<Channel<Any>>()

    fun post(event: Any) {
        onPost(event)
        synchronized(observers) {
            // One kept event per kind of event: the latest replaces an equal one.
            kept.remove(event)
            kept.add(event)
            observers.forEach { it.trySend(event) }
        }
    }

    /** Drops the kept event equal to this one; returns whether one was kept. */
    fun removeEvent(event: Any): Boolean = kept.remove(event)

    /** The events kept so far, oldest first. */
    fun keptEvents(): List<Any> = ArrayList(kept)

    /** A channel of the kept events, then of every event posted from now on; cancelling it stops the delivery. */
    fun observeEvents(): ReceiveChannel<Any> {
        val channel = Channel<Any>(Channel.UNLIMITED)
        synchronized(observers) {
            kept.forEach { channel.trySend(it) }
            observers.add(channel)
        }
        channel.invokeOnClose { observers.remove(channel) }
        return channel
    }

    /** Forgets the kept events and closes every observer channel. */
    fun clear() {
        kept.clear()
        observers.forEach { it.close() }
        observers.clear()
    }
}
