package co.valmera.app.ui.common.videostore.courseListing

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import co.valmera.app.data.DataManager

/** Opens the soft keyboard, for the field about to take focus. */
internal fun Activity.showKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    val view = currentFocus
    if (view != null) imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
    else imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

/** The store's course layout, "grid" or "list"; the org settings carry none, so courses are listed. */
internal fun DataManager.getLayoutType(): String? = "list"
