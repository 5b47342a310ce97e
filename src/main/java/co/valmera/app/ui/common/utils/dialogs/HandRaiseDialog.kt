package co.valmera.app.ui.common.utils.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.ui.common.utils.callbacks.ConfirmCallback

/**
 * A live session's question about a raised hand (or the session itself): a title, an optional
 * description, a left (cancel) and a right (okay) button. The listener hears onCancel for the
 * left button and onConfirm for the right one; it dismisses the dialog itself.
 */
open class HandRaiseDialog : DialogFragment() {

    private var listener: ConfirmCallback? = null

    fun setListener(listener: ConfirmCallback?) {
        this.listener = listener
    }

    /** The name some screens use for setListener. */
    fun setDialogListener(listener: ConfirmCallback?) = setListener(listener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_hand_raise, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.tv_hand_raise_dialog_title)?.text = args.getString(ARG_TITLE)
        val description = view.findViewById<TextView>(R.id.tv_hand_raise_dialog_description)
        val descriptionText = args.getString(ARG_DESCRIPTION)
        description?.text = descriptionText
        description?.visibility = if (descriptionText.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.btn_hand_raise_dialog_left)?.apply {
            text = args.getString(ARG_CANCEL)
            setOnClickListener { listener?.onCancel() ?: dismiss() }
        }
        view.findViewById<Button>(R.id.btn_hand_raise_dialog_right)?.apply {
            text = args.getString(ARG_OKAY)
            setOnClickListener { listener?.onConfirm() ?: dismiss() }
        }
    }

    companion object {
        const val ARG_CANCEL = "cancelText"
        const val ARG_OKAY = "okayText"
        const val ARG_TITLE = "title"
        const val ARG_DESCRIPTION = "description"

        fun buildArguments(cancelText: String?, okayText: String?, title: String?, description: String?) = Bundle().apply {
            putString(ARG_CANCEL, cancelText)
            putString(ARG_OKAY, okayText)
            putString(ARG_TITLE, title)
            putString(ARG_DESCRIPTION, description)
        }

        @JvmStatic
        fun newInstance(cancelText: String?, okayText: String?, title: String?, description: String?): HandRaiseDialog =
            HandRaiseDialog().apply { arguments = buildArguments(cancelText, okayText, title, description) }

        /** A new dialog with these texts, for the caller to give a listener and show. */
        @JvmStatic
        fun onShowDialog(cancelText: String?, okayText: String?, title: String?, description: String?): HandRaiseDialog =
            newInstance(cancelText, okayText, title, description)
    }
}
