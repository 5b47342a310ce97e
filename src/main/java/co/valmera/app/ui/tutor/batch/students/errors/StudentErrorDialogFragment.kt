/*
 * A dialog that reports how many contacts an import could not add, with the header's text when
 * there is one. newInstance packs the error list, header, footer and batch code into the
 * arguments, and onViewCreated reads the list and header back. Either button dismisses the dialog
 * first and then tells the listener. The listener comes from setListener; failing that, onAttach
 * looks for it in the parent fragment, then in the host.
 */
package co.valmera.app.ui.tutor.batch.students.errors

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.Footer
import co.valmera.app.data.model.student.Header
import co.valmera.app.data.model.student.StudentErrorModel

/**
 * Tells how many contacts an import could not add, with the header's text; the tutor opens the
 * list to fix them, or asks for help.
 */
class StudentErrorDialogFragment : DialogFragment() {

    /** What the dialog tells its screen; a screen overrides the calls it uses. */
    interface StudentErrorListener {
        /** The error list, fixed where the dialog's screen lets the tutor do it, to send again. */
        fun onErrorListUpdated(errorList: ArrayList<ContactErrorModel>) {}

        /**
         * The default does nothing, so a screen overrides it only if it uses it.
         */
        fun onStudentErrorsSubmitted(errorList: ArrayList<ContactErrorModel>) {}

        /**
         * No default: every listener must handle it.
         */
        fun onHelpAndSupportClicked()

        fun onViewErrorListClicked()
    }

    /**
     * Not kept in the arguments, so after the dialog is recreated only the lookup in onAttach can
     * restore it.
     */
    private var listener: StudentErrorListener? = null

    fun setListener(listener: StudentErrorListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener given through setListener is kept; the parent fragment is tried before the
        // host activity.
        if (listener == null) {
            listener = (parentFragment as? StudentErrorListener) ?: (context as? StudentErrorListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_student_errors, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing list counts as empty, so the count shows 0.
        val errors = requireArguments().getParcelableArrayList<ContactErrorModel>(ARG_ERRORS).orEmpty()
        val header = requireArguments().getParcelable<Header>(ARG_HEADER)
        view.findViewById<TextView>(R.id.tv_student_errors_count).text = getString(R.string.error_count, errors.size)
        view.findViewById<TextView>(R.id.tv_student_errors_header).apply {
            text = header?.text1
            // Hidden when the header or its text is null.
            visibility = if (header?.text1 == null) View.GONE else View.VISIBLE
        }
        view.findViewById<Button>(R.id.btn_student_errors_view).setOnClickListener {
            // With no listener the click only closes the dialog.
            dismiss()
            listener?.onViewErrorListClicked()
        }
        view.findViewById<Button>(R.id.btn_student_errors_help).setOnClickListener {
            dismiss()
            listener?.onHelpAndSupportClicked()
        }
    }

    companion object {
        private const val ARG_ERRORS = "ARG_ERRORS"
        private const val ARG_HEADER = "ARG_HEADER"
        private const val ARG_FOOTER = "ARG_FOOTER"
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"

        /**
         * The header and footer come from the same StudentErrorModel as the list.
         */
        fun newInstance(errors: StudentErrorModel, batchCode: String?) = StudentErrorDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARG_ERRORS, errors.errorList)
                putParcelable(ARG_HEADER, errors.header)
                putParcelable(ARG_FOOTER, errors.footer as Footer?)
                putString(ARG_BATCH_CODE, batchCode)
            }
        }
    }
}
