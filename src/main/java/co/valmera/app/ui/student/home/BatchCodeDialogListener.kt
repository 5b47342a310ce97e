/*
 * Handles the two buttons of the batch-code input dialog. Cancel clears the field and dismisses
 * the dialog. OK with non-empty text clears it, hides the keyboard, submits the code lowercased in
 * the default locale, then dismisses.
 */
package co.valmera.app.ui.student.home

import co.valmera.app.ui.common.utils.dialog.InputDialogFragment
import co.valmera.app.ui.common.utils.listener.InputDialogListener
import java.util.Locale

class BatchCodeDialogListener(
    private val dialog: InputDialogFragment,
    private val activity: StudentHomeActivity
) : InputDialogListener {
    override fun onNegativeClicked(msg: String) {
        dialog.setInputText("")
        dialog.dismiss()
    }

    override fun onPositiveClicked(msg: String) {
        // Empty input does nothing, so the dialog stays open.
        if (msg.isNotEmpty()) {
            dialog.setInputText("")
            activity.hideKeyboard()
            activity.studentHomeViewModel.submitBatchCode(
                msg.lowercase(Locale.getDefault())
            )
            dialog.dismiss()
        }
    }
}
