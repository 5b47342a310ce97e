package co.valmera.app.utils.events

/**
 * A LiveData value meant to be acted on once: hasValue() is true until value is read, so an
 * observer that is called again (for example after rotation) does not repeat the action.
 */
class SingleEvent<out T>(private val content: T?) {

    var isHandled: Boolean = false
        private set

    /** True while the content is there and has not been read through value. */
    fun hasValue(): Boolean = !isHandled && content != null

    /** The content; reading it marks the event handled. */
    val value: T?
        get() {
            isHandled = true
            return content
        }

    /** The content, without marking the event handled. */
    fun peek(): T? = content
}
