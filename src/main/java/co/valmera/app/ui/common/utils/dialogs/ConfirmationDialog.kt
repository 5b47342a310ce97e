/*
 * A DialogFragment that shows an AlertDialog with a title, a message and negative and positive
 * buttons; newInstance stores their texts in the arguments and onCreateDialog reads them back.
 * Callers attach either a Listener or a ConfirmationDialogListener. The second kind is wrapped in
 * a Listener, so the buttons always call a single type. The listener lives only in a field.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import co.valmera.app.ui.common.utils.listeners.ConfirmationDialogListener

/** A yes/no question; the listener hears which button was pressed. */
class ConfirmationDialog : DialogFragment() {

    interface Listener {
        fun onNegativeClick()
        fun onPositiveClick()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** The same, for screens that listen with a ConfirmationDialogListener. */
    fun setListener(listener: ConfirmationDialogListener) {
        // Maps negative to onNegativeButtonClicked and positive to onPositiveButtonClicked. Both
        // overloads write the same field, so the latest call wins.
        this.listener = object : Listener {
            override fun onNegativeClick() = listener.onNegativeButtonClicked()
            override fun onPositiveClick() = listener.onPositiveButtonClicked()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setNegativeButton(args.getString(ARG_NEGATIVE)) { _, _ -> listener?.onNegativeClick() }
            .setPositiveButton(args.getString(ARG_POSITIVE)) { _, _ -> listener?.onPositiveClick() }
            .create()
    }

    companion object {
        /**
         * These keys are shared by newInstance and onCreateDialog; they must match on both sides.
         */
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_MESSAGE = "message"
        private const val ARG_TITLE = "title"

        fun newInstance(negative: String?, positive: String?, message: String?, title: String?) =
            ConfirmationDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_NEGATIVE, negative)
                    putString(ARG_POSITIVE, positive)
                    putString(ARG_MESSAGE, message)
                    putString(ARG_TITLE, title)
                }
            }
    }
}
