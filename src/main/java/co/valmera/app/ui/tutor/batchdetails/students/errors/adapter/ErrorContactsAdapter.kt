/*
 * Lists contacts with their error reasons in editable name and mobile fields, and writes each edit
 * straight back into the ContactErrorModel held in the errors list. Each holder installs its two
 * text watchers once, in init. They write to whichever model the holder is bound to at that
 * moment.
 */
package co.valmera.app.ui.tutor.batchdetails.students.errors.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel

/** The contacts an import refused, each with why; the name and mobile are fixed in place. */
class ErrorContactsAdapter(private val errors: ArrayList<ContactErrorModel>) :
    RecyclerView.Adapter<ErrorContactsAdapter.ErrorHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ErrorHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_error_contact, parent, false))

    override fun onBindViewHolder(holder: ErrorHolder, position: Int) {
        val contact = errors[position]
        // Unbinds first: setText fires the watchers, and with the old model still bound, the new
        // row's text would be written into the previous contact.
        holder.bound = null
        holder.name.setText(contact.name)
        holder.mobile.setText(contact.mobile)
        holder.error.text = contact.error
        // Bound only after the fields hold this contact's values, so the user's later edits go to
        // this contact alone.
        holder.bound = contact
    }

    override fun getItemCount(): Int = errors.size

    class ErrorHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: EditText = view.findViewById(R.id.et_error_name)
        val mobile: EditText = view.findViewById(R.id.et_error_mobile)
        val error: TextView = view.findViewById(R.id.tv_error_reason)
        var bound: ContactErrorModel? = null

        /**
         * Added once per holder rather than in onBindViewHolder, so a recycled view never gathers
         * extra watchers.
         */
        init {
            name.addTextChangedListener(watcher { bound?.name = it })
            mobile.addTextChangedListener(watcher { bound?.mobile = it })
        }

        private fun watcher(set: (String) -> Unit) = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // A cleared field stores an empty string, never null.
            override fun afterTextChanged(s: Editable?) = set(s?.toString().orEmpty())
        }
    }
}
