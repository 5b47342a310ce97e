/*
 * Shows one enquiry's fields in a form prefilled from the arguments that newInstance packs. On
 * submit it checks the name and mobile, writes all six fields onto an Enquiry and hands it to the
 * host activity. submit reads the views that onViewCreated sets, so it only works once the view
 * exists. With the editable argument false, the fields are disabled and the submit button is
 * removed, so nothing can be submitted.
 */
package co.valmera.app.ui.tutor.enquiry.enterdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.enquiry.Enquiry

/**
 * The enquiry form: name (required), mobile, email, class or subject, source and notes. A valid
 * form goes to the host screen, which implements EnquirySubmitListener.
 */
class EnquiryDetailsFragment : Fragment() {

    /**
     * The host activity implements this. submit casts the activity to it, so a host that does not
     * implement it gets no callback and no error.
     */
    interface EnquirySubmitListener {
        fun onEnquirySubmitted(enquiry: Enquiry)
    }

    /**
     * Set in onViewCreated. Reading any of these earlier throws, as they are lateinit.
     */
    private lateinit var etName: EditText
    private lateinit var etMobile: EditText
    private lateinit var etEmail: EditText
    private lateinit var etSubject: EditText
    private lateinit var etSource: EditText
    private lateinit var etNotes: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_enquiry_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        etName = view.findViewById(R.id.et_enquiry_name)
        etMobile = view.findViewById(R.id.et_enquiry_mobile)
        etEmail = view.findViewById(R.id.et_enquiry_email)
        etSubject = view.findViewById(R.id.et_enquiry_subject)
        etSource = view.findViewById(R.id.et_enquiry_source)
        etNotes = view.findViewById(R.id.et_enquiry_notes)
        // Throws when the fragment was built without arguments, so create it through newInstance.
        val args = requireArguments()
        val enquiry = args.getParcelable<Enquiry>(ARG_ENQUIRY)
        // A name or mobile passed on its own wins over the enquiry's. When both are absent the
        // field is set to null, which leaves it empty.
        etName.setText(args.getString(ARG_NAME) ?: enquiry?.name)
        etMobile.setText(args.getString(ARG_MOBILE) ?: enquiry?.mobile)
        enquiry?.let {
            etEmail.setText(it.email)
            etSubject.setText(it.subject)
            etSource.setText(it.source)
            etNotes.setText(it.notes)
        }
        // Editable unless the argument is explicitly false; a missing key counts as true.
        val editable = args.getBoolean(ARG_EDITABLE, true)
        listOf(etName, etMobile, etEmail, etSubject, etSource, etNotes).forEach { it.isEnabled = editable }
        val submit = view.findViewById<Button>(R.id.b_submit_enquiry)
        submit.visibility = if (editable) View.VISIBLE else View.GONE
        // The enquiry read above is captured, so each tap on this view's button edits that same
        // object.
        submit.setOnClickListener { submit(enquiry) }
    }

    /** The name is required; a mobile number, when given, has 10 digits. */
    private fun submit(original: Enquiry?) {
        val name = etName.text.toString().trim()
        val mobile = etMobile.text.toString().trim()
        // Checks run in order and stop at the first failure, so a blank name with mobile "123"
        // flags only the name. A mobile must be exactly ten digits once its ends are trimmed:
        // "9876543210" passes, but "+919876543210" and "98765 43210" fail.
        val error = when {
            name.isEmpty() -> getString(R.string.enquiry_enter_name).also { etName.error = it }
            mobile.isNotEmpty() && !mobile.matches(Regex("\\d{10}")) ->
                getString(R.string.enquiry_enter_valid_mobile).also { etMobile.error = it }
            else -> null
        }
        if (error != null) {
            Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
            return
        }
        // Writes the form onto the enquiry being edited, keeping whatever the form does not show,
        // or onto a new Enquiry. A blank optional field becomes null rather than an empty string.
        val enquiry = (original ?: Enquiry()).apply {
            this.name = name
            this.mobile = mobile.ifEmpty { null }
            email = etEmail.text.toString().trim().ifEmpty { null }
            subject = etSubject.text.toString().trim().ifEmpty { null }
            source = etSource.text.toString().trim().ifEmpty { null }
            notes = etNotes.text.toString().trim().ifEmpty { null }
        }
        (activity as? EnquirySubmitListener)?.onEnquirySubmitted(enquiry)
    }

    companion object {
        @JvmField
        val TAG: String = EnquiryDetailsFragment::class.java.simpleName

        private const val ARG_ENQUIRY = "arg_enquiry"
        private const val ARG_IS_NEW = "arg_is_new"
        private const val ARG_NAME = "arg_name"
        private const val ARG_MOBILE = "arg_mobile"
        private const val ARG_EDITABLE = "arg_editable"

        /** The form for an enquiry (null: a new one), prefilled with a name and mobile when given. */
        @JvmStatic
        fun newInstance(enquiry: Enquiry?, isNew: Boolean, name: String?, mobile: String?, isEditable: Boolean) =
            EnquiryDetailsFragment().apply {
                // A null enquiry is stored as null and read back as null, and onViewCreated then
                // fills only the name and mobile passed here.
                arguments = Bundle().apply {
                    putParcelable(ARG_ENQUIRY, enquiry)
                    putBoolean(ARG_IS_NEW, isNew)
                    putString(ARG_NAME, name)
                    putString(ARG_MOBILE, mobile)
                    putBoolean(ARG_EDITABLE, isEditable)
                }
            }
    }
}
