package co.valmera.app.ui.common.utils.callbacks

/** The answer to a ConfirmDialogFragment. */
interface ConfirmCallback {
    fun onConfirm()
    fun onCancel()
}
