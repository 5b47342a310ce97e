package co.valmera.app.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.TextView

/** Colours given as "#rrggbb" text. */
object ColorUtils {

    /** The view's text colour: enabled, and when disabled. */
    @JvmStatic
    fun setTextColor(view: TextView, enabledColor: String, disabledColor: String) {
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.parseColor(enabledColor), Color.parseColor(disabledColor))
            )
        )
    }
}
