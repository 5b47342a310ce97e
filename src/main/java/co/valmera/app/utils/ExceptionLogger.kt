package co.valmera.app.utils

/** Records a caught exception that the screen recovers from (see ErrorLogger). */
object ExceptionLogger {

    @JvmStatic
    fun log(throwable: Throwable?) {
        ErrorLogger.logException(throwable)
    }
}
