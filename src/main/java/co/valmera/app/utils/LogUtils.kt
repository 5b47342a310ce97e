package co.valmera.app.utils

/** Logs a caught exception that the screen carries on after. */
object LogUtils {

    @JvmStatic
    fun logException(throwable: Throwable?) = ErrorLogger.logException(throwable)
}
