package co.valmera.app.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/** Converts sizes in dp to pixels. */
object DisplayUtils {

    /** dp in pixels on the context's display. */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** dp in whole pixels on the device's display. */
    @JvmStatic
    fun dpToPx(dp: Float): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics))
}
