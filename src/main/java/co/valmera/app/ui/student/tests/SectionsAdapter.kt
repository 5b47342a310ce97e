/*
 * Binds each TestSections object to a row of two EditTexts and writes edits straight back into
 * that object. That is why getSections returns the edited list. Each holder installs its text
 * watchers once and points them at whichever section it is bound to at the moment. An edit to the
 * marks field also notifies the listener. areSectionsValid checks the same list.
 */
package co.valmera.app.ui.student.tests

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.TestSections

/**
 * A test's sections, each a name and its maximum marks; editable while the tutor sets them up,
 * when every change is reported so the maximum marks can be summed.
 */
class SectionsAdapter(
    private val context: Context,
    private val sections: ArrayList<TestSections>,
    private var editable: Boolean,
    private val isStudentView: Boolean,
    private val listener: SectionItemListener?
) : RecyclerView.Adapter<SectionsAdapter.Holder>() {

    interface SectionItemListener {
        fun onSectionMarksChanged() {}
    }

    fun addSection() {
        sections.add(TestSections())
        // The blank section goes at the end; with 3 sections, for example, it is inserted at index
        // 3.
        notifyItemInserted(sections.size - 1)
    }

    /**
     * Returns the list passed to the constructor, not a copy, so it includes every edit made in
     * the rows.
     */
    fun getSections(): ArrayList<TestSections> = sections

    /** Every section has a name and marks above zero. */
    fun areSectionsValid(): Boolean =
        sections.isNotEmpty() && sections.all { !it.name.isNullOrBlank() && (it.maxMarks ?: 0) > 0 }

    fun setEditable(editable: Boolean) {
        this.editable = editable
        // Every row's enabled state reads this flag, so all rows are rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_test_section, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(sections[position])
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: EditText = view.findViewById(R.id.et_section_name)
        private val marks: EditText = view.findViewById(R.id.et_section_marks)
        /**
         * The section this row is editing; it is null while bind fills the fields.
         */
        private var section: TestSections? = null

        init {
            name.addTextChangedListener(watcher { section?.name = it })
            marks.addTextChangedListener(watcher {
                // Text that is not a whole number, such as "" or "12a", stores null, which
                // areSectionsValid treats as zero.
                section?.let { s ->
                    s.maxMarks = it.toIntOrNull()
                    listener?.onSectionMarksChanged()
                }
            })
        }

        fun bind(section: TestSections) {
            // Clearing the section first means the setText calls below fire the watchers with no
            // target. Loading a row therefore neither overwrites its section nor reports a change
            // in marks.
            this.section = null
            name.setText(section.name ?: "")
            // The student view shows the marks scored, the others the maximum marks; a null value
            // shows as empty text.
            marks.setText(if (isStudentView) section.marks?.toString() ?: "" else section.maxMarks?.toString() ?: "")
            name.isEnabled = editable
            marks.isEnabled = editable
            this.section = section
        }

        private fun watcher(onChange: (String) -> Unit) = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only the final text is used, and null becomes an empty string.
            override fun afterTextChanged(s: Editable?) = onChange(s?.toString() ?: "")
        }
    }
}
