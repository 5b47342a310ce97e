package co.valmera.app.ui.common.views

import android.view.View

/** Shows the view (VISIBLE). */
fun View.showView() = showView(this)

/** Hides the view (GONE). */
fun View.hideView() = hideView(this)
