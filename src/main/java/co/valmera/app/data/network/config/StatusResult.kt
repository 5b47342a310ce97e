package co.valmera.app.data.network.config

/**
 * The outcome of an action on the environment setting: on success [message] is the action that
 * ran ("UPDATE" or "DELETE"), on failure it tells what went wrong.
 */
data class StatusResult(val success: Boolean, val message: String)
