/*
 * Calls the bottom listener whenever a scroll, a layout pass or a newly set listener finds the
 * first child's bottom, plus bottom padding, within the visible area, so it can fire many times
 * while the end stays in view.
 */
package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** A ScrollView that tells its listener when the end of its content is in view (also when nothing needs scrolling). */
class CustomScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    private var onBottomReached: (() -> Unit)? = null

    fun setOnBottomReachedListener(listener: (() -> Unit)?) {
        onBottomReached = listener
        // Checking now lets a listener set after layout hear of content already in view without
        // waiting for a scroll.
        if (isLaidOut) checkBottom()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        checkBottom()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        checkBottom()
    }

    private fun checkBottom() {
        val content = getChildAt(0) ?: return
        // E.g. height 800, scrollY 400, child bottom 1180, padding 20: 1200 <= 1200, so it fires;
        // an unmeasured view (height 0) never fires.
        if (height > 0 && content.bottom + paddingBottom <= height + scrollY) onBottomReached?.invoke()
    }
}
