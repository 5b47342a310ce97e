/*
 * Draws a row of ten evenly spaced dots across the view, coloring green every dot up to the
 * current one and light gray the rest; setting the dot clamps it and redraws.
 */
package co.valmera.app.ui.antmedia.ui.session.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A row of dots; the dots up to the current one are lit, -1 lights none. */
class StepProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var currentProgressDot = -1
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setCurrentProgressDot(dot: Int) {
        // Out-of-range values are clamped, so 15 becomes 9 (all ten lit) and -5 becomes -1 (none
        // lit).
        currentProgressDot = dot.coerceIn(-1, DOTS - 1)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = width / DOTS.toFloat()
        // A dot's radius is a third of the smaller of a slot's width and the view's height, so a
        // 300×20 view gives 30-wide slots and a radius of about 6.67.
        val radius = minOf(step, height.toFloat()) / 3
        for (i in 0 until DOTS) {
            paint.color = if (i <= currentProgressDot) Color.GREEN else Color.LTGRAY
            canvas.drawCircle(step * i + step / 2, height / 2f, radius, paint)
        }
    }

    private companion object {
        const val DOTS = 10
    }
}
