package co.valmera.app.ui.common.utils

import android.view.View

/* Visibility and click shorthands for views. */

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** Hides the view but keeps its space in the layout. */
fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

/** Sets the click action; the clicked view is passed to it. */
fun View.onClick(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}
