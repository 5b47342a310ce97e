package co.valmera.app.utils.livedata

/**
 * A LiveData value meant to be acted on once: hasContent() is true until getContent() is called,
 * so an observer that is called again (for example after rotation) does not repeat the action.
 */
open class Event<out T>(private val content: T?) {

    var hasBeenHandled: Boolean = false
        private set

    /** True while the content is there and has not been taken with getContent(). */
    fun hasContent(): Boolean = !hasBeenHandled && content != null

    /** The content; taking it marks the event handled. */
    fun getContent(): T? {
        hasBeenHandled = true
        return content
    }

    /** The content once, then null. */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else getContent()

    /** The content, without marking the event handled. */
    fun peekContent(): T? = content
}
