package co.valmera.app.ui.common.utils.listener

/** Receives a text-input dialog's buttons, each with the text entered at the time of the tap. */
interface InputDialogListener {
    fun onPositiveClicked(msg: String)
    fun onNegativeClicked(msg: String)
}
