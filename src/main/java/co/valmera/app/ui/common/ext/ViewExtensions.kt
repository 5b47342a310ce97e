package co.valmera.app.ui.common.ext

import android.view.View

/** Shows the view (VISIBLE). */
fun View.makeVisible() {
    visibility = View.VISIBLE
}

/** Hides the view (GONE). */
fun View.makeGone() {
    visibility = View.GONE
}
