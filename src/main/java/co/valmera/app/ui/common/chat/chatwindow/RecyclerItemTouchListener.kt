/*
 * Turns touches on a RecyclerView's rows into row taps and long presses. onInterceptTouchEvent
 * feeds each touch over a row to a GestureDetector. A finished single tap calls onItemClick, while
 * onLongPress finds the pressed row itself and calls onItemLongClick. Returning false leaves every
 * event to the list and its rows.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Taps and long presses on a list's rows, told with the row's position. */
class RecyclerItemTouchListener(context: Context, private val recyclerView: RecyclerView, private val listener: OnItemClickListener) :
    RecyclerView.SimpleOnItemTouchListener() {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View, position: Int)
    }

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true is what makes detector.onTouchEvent report the tap's up event, the point
        // where onItemClick fires.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return
            listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        // The position can be RecyclerView.NO_POSITION (-1) for a row being removed or not yet
        // laid out.
        if (child != null && detector.onTouchEvent(e)) listener.onItemClick(child, rv.getChildAdapterPosition(child))
        return false
    }
}
