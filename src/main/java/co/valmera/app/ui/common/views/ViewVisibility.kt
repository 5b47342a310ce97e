package co.valmera.app.ui.common.views

import android.view.View

/** Shows the view (VISIBLE); a null view is left alone. */
fun showView(view: View?) {
    view?.visibility = View.VISIBLE
}

/** Hides the view (GONE); a null view is left alone. */
fun hideView(view: View?) {
    view?.visibility = View.GONE
}
