/*
 * Pops up a tooltip with a text and a button near an anchor view, and counts in SharedPreferences
 * how often each user has seen each text. show returns at once when that count has reached
 * visibilityCount. Tapping the button sets the count to the limit, so the tip never returns. The
 * popup appears on the anchor's next queued pass and closes when the anchor leaves its window.
 */
package co.valmera.app.ui.tutor.coachmark.tooltip

import android.app.Activity
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.DataManager
import javax.inject.Inject

/** Shows coach-mark tooltips, each at most visibilityCount times per user and never after its button is tapped. */
class TooltipHelper @Inject constructor(private val prefs: SharedPreferences) {

    /** Shows the hint below the anchor (above it for Gravity.TOP) once the anchor is on screen. */
    fun show(
        anchor: View,
        text: String,
        ctaText: String,
        gravity: Int,
        dataManager: DataManager,
        visibilityCount: Int,
        activity: Activity
    ) {
        // Joins the user id and the tip's text, so each user keeps a separate count per tip, and
        // reworded text starts again at zero.
        val key = "$KEY_PREFIX${dataManager.userId}_$text"
        // With visibilityCount 3, a count of 3 or more means no tip; a visibilityCount of 0 or
        // less never shows one.
        if (prefs.getInt(key, 0) >= visibilityCount) return
        val content = LayoutInflater.from(activity).inflate(R.layout.layout_coach_mark_tooltip, null)
        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        popup.isOutsideTouchable = true
        content.findViewById<TextView>(R.id.tv_coach_mark_text).text = text
        content.findViewById<TextView>(R.id.tv_coach_mark_cta).apply {
            this.text = ctaText
            setOnClickListener {
                prefs.edit().putInt(key, visibilityCount).apply()
                popup.dismiss()
            }
        }
        // Posted so the anchor has been laid out and its height is known before the popup is
        // placed.
        anchor.post {
            // Skips without counting when the activity is closing or the anchor has no window.
            if (activity.isFinishing || anchor.windowToken == null) return@post
            // The count rises when the tip is actually shown, not when show is called.
            prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
            if (gravity == Gravity.TOP) {
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                // Lifts the popup by the anchor's height plus its own: a 48 px anchor and a 120 px
                // tooltip give an offset of -168, just above the anchor.
                popup.showAsDropDown(anchor, 0, -(anchor.height + content.measuredHeight))
            } else {
                popup.showAsDropDown(anchor)
            }
            // Dismisses the popup along with the anchor; the listener removes itself so it runs
            // only once.
            anchor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    popup.dismiss()
                }
            })
        }
    }

    companion object {
        private const val KEY_PREFIX = "coach_mark_shown_"
    }
}
