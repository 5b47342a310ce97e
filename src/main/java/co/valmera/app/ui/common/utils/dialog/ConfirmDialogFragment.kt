package co.valmera.app.ui.common.utils.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback

/** A confirmation with a title, a description, an okay and (when its text is not empty) a cancel button. */
class ConfirmDialogFragment : DialogFragment() {

    private var listener: ConfirmCallback? = null

    fun setListener(listener: ConfirmCallback?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_DESCRIPTION))
            .setPositiveButton(args.getString(ARG_OKAY)) { _, _ -> listener?.onConfirm() }
        args.getString(ARG_CANCEL)?.takeIf { it.isNotEmpty() }?.let { cancel ->
            builder.setNegativeButton(cancel) { _, _ -> listener?.onCancel() }
        }
        return builder.create()
    }

    companion object {
        const val TAG = "ConfirmDialogFragment"
        private const val ARG_CANCEL = "cancelText"
        private const val ARG_OKAY = "okayText"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"

        @JvmStatic
        fun newInstance(cancelText: String?, okayText: String?, title: String?, description: String?): ConfirmDialogFragment =
            ConfirmDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CANCEL, cancelText)
                    putString(ARG_OKAY, okayText)
                    putString(ARG_TITLE, title)
                    putString(ARG_DESCRIPTION, description)
                }
            }
    }
}
