package co.valmera.app.utils

/** Screens' logging: a caught exception the screen carries on after, and debug and error lines. */
object LogUtils {

    @JvmStatic
    fun logException(throwable: Throwable?) = ErrorLogger.logException(throwable)

    /** Writes a debug line under the tag. */
    @JvmStatic
    fun logDebug(tag: String?, message: String?) = Logger.d(tag, message)

    /** Writes an error line under the tag. */
    @JvmStatic
    fun logError(tag: String?, message: String?) = Logger.e(tag, message)
}
