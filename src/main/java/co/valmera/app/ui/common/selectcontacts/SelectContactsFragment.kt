/*
 * Builds a checkbox list of the phone's contacts that have a number and hands the ticked ones to
 * the host activity. onAttach takes the host as the listener when it implements
 * SelectContactsListener. onViewCreated either reads the contacts at once or asks for
 * READ_CONTACTS and reads them once the result grants it. Each pass of showContacts rebuilds both
 * the rows on screen and the contacts pairs, so the ticks that onDone reads match what the user
 * sees.
 */
package co.valmera.app.ui.common.selectcontacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.base.BaseFragment

/**
 * The phone's contacts with a number, by name, to tick; Done hands the ticked ones to the screen
 * (SelectContactsListener). Asks for the contacts permission when it does not have it.
 */
class SelectContactsFragment : BaseFragment() {

    /** What the contacts list tells its screen. */
    interface SelectContactsListener {
        fun onContactsSelected(selectedContacts: ArrayList<ContactModel>)
    }

    private var listener: SelectContactsListener? = null
    private val contacts = ArrayList<Pair<ContactModel, CheckBox>>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener leaves it null, and Done then sends nothing.
        listener = context as? SelectContactsListener
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_contacts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btn_contacts_done).setOnClickListener { onDone() }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        } else {
            // If the permission is refused, this message stays up, since only a grant reaches
            // showContacts.
            showMessage(R.string.select_contacts_permission)
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CONTACTS)
        }
    }

    @Deprecated("Fragment permission results")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, as only one permission is asked for.
        if (requestCode == REQUEST_CONTACTS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) showContacts()
    }

    override fun showMessage(text: Int) {
        // Does nothing when the view is gone, as after onDestroyView.
        view?.findViewById<TextView>(R.id.tv_contacts_message)?.apply {
            setText(text)
            visibility = View.VISIBLE
        }
    }

    /** Each name once, with its first number. */
    private fun readContacts(): List<ContactModel> {
        // Keyed by trimmed name. Rows come in DISPLAY_NAME order, so the first number met for a
        // name is kept and later rows with that name are skipped. Names that differ only in case
        // count as different names.
        val found = LinkedHashMap<String, ContactModel>()
        requireContext().contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0)?.trim().orEmpty()
                val number = cursor.getString(1)?.trim().orEmpty()
                if (name.isNotEmpty() && number.isNotEmpty() && !found.containsKey(name)) found[name] = ContactModel(name, number)
            }
        }
        // Re-sorted ignoring case, so "apple" comes before "Banana".
        return found.values.sortedBy { it.name.lowercase() }
    }

    private fun showContacts() {
        // Returns early when the permission result arrives after the view is destroyed.
        val list = view?.findViewById<LinearLayout>(R.id.ll_contacts) ?: return
        list.removeAllViews()
        // Cleared along with the rows, so no pair refers to a box that is no longer shown.
        contacts.clear()
        val read = readContacts()
        for (contact in read) {
            val box = CheckBox(requireContext()).apply { text = getString(R.string.select_contacts_row, contact.name, contact.mobile) }
            list.addView(box)
            contacts.add(contact to box)
        }
        // Hides the permission message once contacts are read; the empty message replaces it when
        // no contact has a number.
        view?.findViewById<TextView>(R.id.tv_contacts_message)?.visibility = View.GONE
        if (read.isEmpty()) showMessage(R.string.select_contacts_none)
    }

    private fun onDone() {
        val picked = ArrayList(contacts.filter { it.second.isChecked }.map { it.first })
        // Nothing is sent until at least one box is ticked.
        if (picked.isEmpty()) showToast(R.string.select_contacts_pick_one) else listener?.onContactsSelected(picked)
    }

    companion object {
        const val TAG = "SelectContactsFragment"
        private const val REQUEST_CONTACTS = 4101
        private const val ARG_SINGLE = "ARG_SINGLE"

        /** singleSelection is kept for the callers; the list always lets several be ticked. */
        fun newInstance(singleSelection: Boolean) = SelectContactsFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SINGLE, singleSelection) }
        }
    }
}
