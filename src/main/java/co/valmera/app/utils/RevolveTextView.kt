package co.valmera.app.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import java.util.Collections
import java.util.WeakHashMap
import kotlin.random.Random

/**
 * The moving watermark over the players: a text view that shows the app-wide watermark text
 * (set with RevolveTextView.setText, shown with setVisible) and, while revolving, jumps to a new
 * random spot inside its parent every few seconds, so a screen recording always shows the viewer.
 */
class RevolveTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** How long the text stays in one spot while revolving. */
    var intervalMillis: Long = DEFAULT_INTERVAL_MILLIS

    var isRevolving: Boolean = false
        private set

    private val mover = object : Runnable {
        override fun run() {
            moveToRandomSpot()
            if (isRevolving) postDelayed(this, intervalMillis)
        }
    }

    init {
        applySharedState()
    }

    fun startRevolving() {
        if (isRevolving) return
        isRevolving = true
        post(mover)
    }

    fun stopRevolving() {
        isRevolving = false
        removeCallbacks(mover)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        liveViews.add(this)
        applySharedState()
    }

    override fun onDetachedFromWindow() {
        stopRevolving()
        liveViews.remove(this)
        super.onDetachedFromWindow()
    }

    private fun applySharedState() {
        text = sharedText
        visibility = if (watermarkVisible && !sharedText.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /** Places the view at a random spot that keeps it wholly inside its parent. */
    private fun moveToRandomSpot() {
        val parentView = parent as? View ?: return
        val maxX = (parentView.width - width).coerceAtLeast(0)
        val maxY = (parentView.height - height).coerceAtLeast(0)
        translationX = (Random.nextInt(maxX + 1) - left).toFloat()
        translationY = (Random.nextInt(maxY + 1) - top).toFloat()
    }

    companion object {
        const val DEFAULT_INTERVAL_MILLIS = 5000L

        private val liveViews: MutableSet<RevolveTextView> = Collections.newSetFromMap(WeakHashMap())
        private var sharedText: CharSequence? = null
        private var watermarkVisible = false

        /** The watermark text every RevolveTextView shows, for example the viewer's name and number. */
        fun setText(text: String?) {
            sharedText = text
            liveViews.toList().forEach { it.applySharedState() }
        }

        /** Shows or hides the watermark in every RevolveTextView; an empty text stays hidden. */
        fun setVisible(visible: Boolean) {
            watermarkVisible = visible
            liveViews.toList().forEach { it.applySharedState() }
        }

        fun getText(): CharSequence? = sharedText

        fun isVisible(): Boolean = watermarkVisible
    }
}
