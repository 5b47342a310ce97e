/*
 * Non-extension forms of setting a view VISIBLE or GONE.
 */
package co.valmera.app.ui.common.ext

import android.view.View

fun makeVisible(view: View) {
    view.visibility = View.VISIBLE
}

fun makeGone(view: View) {
    view.visibility = View.GONE
}
