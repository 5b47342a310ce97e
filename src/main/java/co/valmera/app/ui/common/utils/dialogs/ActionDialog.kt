package co.valmera.app.ui.common.utils.dialogs

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.DrawableRes
import co.valmera.app.R

/** Asks to confirm an action: icon, title, message, the action's button and cancel; dialogId comes back to the callback. */
class ActionDialog(
    private val context: Context,
    private val dialogId: Int,
    @DrawableRes private val icon: Int,
    private val title: String,
    private val message: String,
    private val positiveText: String,
    private val callback: Callback
) {

    interface Callback {
        fun onNegativeClick(dialogId: Int)
        fun onPositiveClick(dialogId: Int)
    }

    fun show(): AlertDialog = AlertDialog.Builder(context)
        .setIcon(icon)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveText) { _, _ -> callback.onPositiveClick(dialogId) }
        .setNegativeButton(R.string.cancel) { _, _ -> callback.onNegativeClick(dialogId) }
        .show()
}
