/*
 * Holds a test's students in its own list, dropping any studentId already listed, and binds each
 * to a row. Each row's marks field and present box write straight back into that student object.
 * The screen reads the results back through getStudentMarks and getNewPresentCount; the latter
 * depends on the ids noted as unmarked when each student was first added. setMaxMarks rebinds
 * every row so the limit checked while typing changes at once, and sort reorders the same objects
 * in place.
 */
package co.valmera.app.ui.tutor.testdetails

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.utils.AppConstants

/**
 * The students of a test with their marks: editable, each row takes marks up to the maximum and a
 * present box; otherwise it shows marks and rank. Marks above the maximum are refused at the row:
 * the field shows the error and the student keeps no marks.
 */
class StudentMarkAdapter(
    private val context: Context?,
    students: ArrayList<StudentMarks>?,
    private var maxMarks: Double,
    private val listener: StudentMarkListener?,
    private val isEditable: Boolean,
    private var sectionsEnabled: Boolean
) : RecyclerView.Adapter<StudentMarkAdapter.Holder>() {

    /** The screen holding the list. */
    interface StudentMarkListener

    private val students = ArrayList<StudentMarks>()
    /** Students who had no marks when loaded. */
    private val unmarkedIds = HashSet<Int>()

    /**
     * Goes through addStudents, so duplicates in the starting list are dropped and the unmarked
     * ids are recorded.
     */
    init {
        students?.let { addStudents(it, false) }
    }

    fun setMaxMarks(maxMarks: Double) {
        this.maxMarks = maxMarks
        notifyDataSetChanged()
    }

    fun setSectionsEnabled(enabled: Boolean) {
        sectionsEnabled = enabled
    }

    /** Adds the students not listed yet (a page may be loaded again). */
    fun addStudents(list: List<StudentMarks>, isEndList: Boolean) {
        for (student in list) {
            // Each student is checked against those already added, including earlier ones from the
            // same list, so of two entries with one studentId only the first is kept.
            if (students.none { it.studentId == student.studentId }) {
                students.add(student)
                if (student.marks == null) unmarkedIds.add(student.studentId)
            }
        }
        notifyDataSetChanged()
    }

    fun sort(comparator: Comparator<StudentMarks>) {
        students.sortWith(comparator)
        notifyDataSetChanged()
    }

    /** The students in the order shown. */
    fun getStudents(): List<StudentMarks> = students

    /** The students marked: with marks entered, or absent. */
    fun getStudentMarks(): ArrayList<StudentMarks> =
        ArrayList(students.filter { it.marks != null || it.isPresent == AppConstants.YesNo.NO.value })

    /** Students who had no marks when loaded and are now marked present with marks. */
    fun getNewPresentCount(): Int =
        students.count { it.studentId in unmarkedIds && it.marks != null && it.isPresent == AppConstants.YesNo.YES.value }

    fun getSelectedStudentIds(): HashSet<Int> = HashSet(students.map { it.studentId })

    override fun getItemCount(): Int = students.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_student_mark, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(students[position])
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.tv_student_name)
        private val rank: TextView = view.findViewById(R.id.tv_student_rank)
        private val marks: EditText = view.findViewById(R.id.et_student_marks)
        private val present: CheckBox = view.findViewById(R.id.cb_present)
        private var student: StudentMarks? = null

        init {
            marks.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Writes only while a student is bound and the field is enabled, so text set by
                // bind or cleared for an absent student changes nothing. With a maximum of 50,
                // typing 55 shows the error and leaves marks null, while 42.5 stores 42.5. An
                // empty or unparsable field stores null.
                override fun afterTextChanged(s: Editable?) {
                    val student = student ?: return
                    if (!marks.isEnabled) return
                    val value = s?.toString()?.toDoubleOrNull()
                    if (value != null && value > maxMarks) {
                        // The limit is shown whole: a maximum of 50.5 reads as 50.
                        marks.error = marks.context.getString(R.string.marks_cannot_exceed_max, maxMarks.toInt())
                        student.marks = null
                    } else {
                        student.marks = value
                    }
                }
            })
            present.setOnCheckedChangeListener { _, checked ->
                val student = student ?: return@setOnCheckedChangeListener
                student.isPresent = if (checked) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value
                marks.isEnabled = isEditable && checked
                // An absent student loses any marks. The field was disabled just above, so
                // clearing its text is ignored by the watcher.
                if (!checked) {
                    student.marks = null
                    marks.setText("")
                }
            }
        }

        fun bind(student: StudentMarks) {
            // Unbinding first keeps the listeners quiet while the views are filled. Otherwise the
            // checked state and text set below would be written into this student, or into the one
            // the row showed before.
            this.student = null
            name.text = student.studentName
            // Any value other than NO, null included, shows as present.
            present.isChecked = student.isPresent != AppConstants.YesNo.NO.value
            present.isEnabled = isEditable
            // Set here because the checkbox listener returns early while no student is bound.
            marks.isEnabled = isEditable && present.isChecked
            // Whole marks drop the decimal: 45.0 shows as 45, while 45.5 stays 45.5.
            marks.setText(student.marks?.let { if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() } ?: "")
            // Rank shows only in the read-only list, and a rank of 0 or below hides it.
            rank.visibility = if (!isEditable && student.rank > 0) View.VISIBLE else View.GONE
            rank.text = rank.context.getString(R.string.rank_x, student.rank)
            this.student = student
        }
    }
}
