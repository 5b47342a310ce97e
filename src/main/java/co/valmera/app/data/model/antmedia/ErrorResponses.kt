package co.valmera.app.data.model.antmedia

/**
 * A live session call that failed: code 0 joining, 1 starting, 2 ending; the message is the
 * backend's, or why the call did not reach it.
 */
data class ErrorResponses(
    val code: Int,
    val message: String? = null
)
