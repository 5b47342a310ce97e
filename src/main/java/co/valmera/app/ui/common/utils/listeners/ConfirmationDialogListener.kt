package co.valmera.app.ui.common.utils.listeners

/** Hears which button of a ConfirmationDialog was pressed. */
interface ConfirmationDialogListener {
    fun onPositiveButtonClicked()
    fun onNegativeButtonClicked()
}
