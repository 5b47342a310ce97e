package co.valmera.app.ui.antmedia.ui.session.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/**
 * Shown while a live session is disconnecting or waiting for its connection: a spinner, a message
 * and an optional description. It cannot be dismissed by the user; the screen dismisses it.
 */
class DisconnectingDialog : DialogFragment() {

    private var messageView: TextView? = null
    private var descriptionView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_disconnecting, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageView = view.findViewById(R.id.tv_disconnecting_message)
        descriptionView = view.findViewById(R.id.tv_disconnecting_description)
        showTexts()
    }

    override fun onDestroyView() {
        messageView = null
        descriptionView = null
        super.onDestroyView()
    }

    /** Shows a new message and description (now if the dialog is on screen, else when it is). */
    fun updateMessage(message: String?, description: String?) {
        (arguments ?: Bundle().also { arguments = it }).apply {
            putString(ARG_MESSAGE, message)
            putString(ARG_DESCRIPTION, description)
        }
        showTexts()
    }

    private fun showTexts() {
        val args = arguments ?: return
        messageView?.text = args.getString(ARG_MESSAGE)
        val description = args.getString(ARG_DESCRIPTION)
        descriptionView?.text = description
        descriptionView?.visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_DESCRIPTION = "description"

        @JvmStatic
        fun newInstance(message: String?, description: String?): DisconnectingDialog =
            DisconnectingDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                    putString(ARG_DESCRIPTION, description)
                }
            }
    }
}
