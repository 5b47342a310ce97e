/*
 * Reuses the hand-raise dialog unchanged, but once it is shown, docks its window to the bottom
 * edge at full width.
 */
package co.valmera.app.ui.common.views.dialogs

import android.view.Gravity
import android.view.ViewGroup
import co.valmera.app.ui.common.utils.dialogs.HandRaiseDialog

/** The hand-raise question for portrait screens: the same dialog, across the bottom of the screen. */
class HandRaiseConfirmDialog : HandRaiseDialog() {

    override fun onStart() {
        super.onStart()
        // Gravity and size are applied after super.onStart, once the dialog and its window are
        // available.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(cancelText: String?, okayText: String?, title: String?, description: String?): HandRaiseConfirmDialog =
            HandRaiseConfirmDialog().apply { arguments = HandRaiseDialog.buildArguments(cancelText, okayText, title, description) }
    }
}
