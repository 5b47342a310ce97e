package co.valmera.app.ui.live.session.main.repository

/**
 * The live session's poll as the screen handles it: whether the poll view is on screen, whether
 * the tutor has started the current poll and whether it still takes answers.
 */
class PollRepository {

    /** Whether the poll view is showing. */
    var isVisible: Boolean = false

    private var pollStarted = false
    private var pollActive = false

    fun setPollStarted(started: Boolean) {
        pollStarted = started
        if (started) pollActive = true
    }

    fun isPollStarted(): Boolean = pollStarted

    /** Whether the current poll still takes answers; false once its results are shown. */
    fun setPollActive(active: Boolean) {
        pollActive = active
    }

    fun isPollActive(): Boolean = pollActive

    fun reset() {
        isVisible = false
        pollStarted = false
        pollActive = false
    }
}
