/*
 * Shows a dialog with a title, one text field and two buttons, filled from the arguments that
 * newInstance writes and onViewCreated reads. Each button passes the field's trimmed text to the
 * listener. The dialog dismisses itself only when no listener is set, so a listener must call
 * dismiss when it is done. The field reference exists only between onViewCreated and
 * onDestroyView, and setInputText works only inside that span.
 */
package co.valmera.app.ui.common.utils.dialog

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.ui.common.utils.listener.InputDialogListener

/** Asks for one line of text; its buttons hand the text to the listener, which decides when it closes. */
class InputDialogFragment : DialogFragment() {

    private var listener: InputDialogListener? = null
    /**
     * Set in onViewCreated and cleared in onDestroyView, so it is null whenever there is no view.
     */
    private var input: EditText? = null

    fun setListener(listener: InputDialogListener?) {
        this.listener = listener
    }

    fun setInputText(text: String?) {
        // Before the view exists, input is null and the text is dropped rather than kept for
        // later.
        input?.setText(text)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_input_text, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        view.findViewById<TextView>(R.id.tv_input_dialog_title).text = args.getString(ARG_TITLE)
        val field = view.findViewById<EditText>(R.id.et_input_dialog_text)
        input = field
        field.hint = args.getString(ARG_HINT)
        // TYPE_CLASS_NUMBER brings up a digit keyboard; otherwise the field takes plain text.
        field.inputType = if (args.getBoolean(ARG_NUMERIC)) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        // Only on first creation; after a restore, the field keeps what the user had typed instead
        // of being reset to the starting text.
        if (savedInstanceState == null) field.setText(args.getString(ARG_TEXT))
        view.findViewById<Button>(R.id.btn_input_dialog_negative).apply {
            text = args.getString(ARG_NEGATIVE)
            // The listener call returns Unit, which is not null, so dismiss runs only when there
            // is no listener.
            setOnClickListener { listener?.onNegativeClicked(entered()) ?: dismiss() }
        }
        view.findViewById<Button>(R.id.btn_input_dialog_positive).apply {
            text = args.getString(ARG_POSITIVE)
            setOnClickListener { listener?.onPositiveClicked(entered()) ?: dismiss() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Widens the dialog window to the full screen width while its height follows the content;
        // this runs in onStart, after the dialog and its window are created.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        input = null
        super.onDestroyView()
    }

    /**
     * Surrounding spaces are trimmed, so "  12 " becomes "12"; an empty field or a missing view
     * gives "".
     */
    private fun entered(): String = input?.text?.toString()?.trim().orEmpty()

    companion object {
        const val TAG = "InputDialogFragment"
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_NEGATIVE = "ARG_NEGATIVE"
        private const val ARG_POSITIVE = "ARG_POSITIVE"
        private const val ARG_HINT = "ARG_HINT"
        private const val ARG_NUMERIC = "ARG_NUMERIC"
        private const val ARG_TEXT = "ARG_TEXT"

        /** numeric asks for digits only; text is put in the field to start with. */
        fun newInstance(
            title: String,
            negativeText: String,
            positiveText: String,
            hint: String,
            numeric: Boolean,
            text: String?
        ) = InputDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_NEGATIVE, negativeText)
                putString(ARG_POSITIVE, positiveText)
                putString(ARG_HINT, hint)
                putBoolean(ARG_NUMERIC, numeric)
                putString(ARG_TEXT, text)
            }
        }
    }
}
