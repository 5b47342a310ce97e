package co.valmera.app.ui.antmedia.events

/**
 * Something that happened in a live session's room, posted on the session's event bus. Events
 * without data are equal when they are of the same kind, so a kept event can be found and removed
 * with a new instance.
 */
abstract class Event {
    override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = javaClass.simpleName
}
