package co.valmera.app.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/** App-wide shorthands the home screens use: exception logging and drawable lookup. */
object AppUtils {

    @JvmStatic
    fun logException(throwable: Throwable?) {
        ErrorLogger.logException(throwable)
    }

    /** The drawable (vector drawables included), or null when the id is not a drawable. */
    @JvmStatic
    fun getDrawable(@DrawableRes id: Int, context: Context): Drawable? = ErrorLogger.getDrawable(id, context)
}
