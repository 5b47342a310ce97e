/*
 * Routes every log call through write, which drops it while enabled is false, cleans the tag and
 * joins message and stack trace into one Log.println line. The paired names (d and debug, i and
 * log, e, error and logError) are aliases writing at the same priority.
 */
package co.valmera.app.utils

import android.util.Log

/** The app's log: each call writes one android.util.Log line under the given tag; `enabled` turns all of it off. */
object Logger {

    private const val DEFAULT_TAG = "Valmera"

    /** Log.w and friends refuse tags over 23 characters on old platforms, so longer ones are cut. */
    private const val MAX_TAG_LENGTH = 23

    /**
     * Shared across the process; turning it off silences every level, errors included.
     */
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    fun d(tag: String?, message: Any?) {
        write(Log.DEBUG, tag, message, null)
    }

    @JvmStatic
    fun debug(tag: String?, message: Any?) {
        write(Log.DEBUG, tag, message, null)
    }

    @JvmStatic
    fun i(tag: String?, message: Any?) {
        write(Log.INFO, tag, message, null)
    }

    @JvmStatic
    fun log(tag: String?, message: Any?) {
        write(Log.INFO, tag, message, null)
    }

    @JvmStatic
    fun w(tag: String?, message: Any?) {
        write(Log.WARN, tag, message, null)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, message: Any?, throwable: Throwable? = null) {
        write(Log.ERROR, tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String?, message: Any?, throwable: Throwable? = null) {
        write(Log.ERROR, tag, message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String?, message: Any?, throwable: Throwable? = null) {
        write(Log.ERROR, tag, message, throwable)
    }

    private fun write(priority: Int, tag: String?, message: Any?, throwable: Throwable?) {
        if (!enabled) return
        // A null or blank tag becomes "Valmera"; a 30-character tag keeps only its first 23.
        val safeTag = (tag?.takeIf { it.isNotBlank() } ?: DEFAULT_TAG).take(MAX_TAG_LENGTH)
        val text = buildString {
            // A null message prints as the text "null" rather than being skipped.
            append(message?.toString() ?: "null")
            if (throwable != null) append('\n').append(Log.getStackTraceString(throwable))
        }
        Log.println(priority, safeTag, text)
    }
}
