/*
 * Lists the students for a coupon in a RecyclerView and keeps the ticked ones as a set of ids
 * apart from the rows, so replacing or appending pages leaves earlier ticks in place. Each bound
 * row reads its box from that set, and a change updates the set before the Listener is told.
 * Tapping a row's info button records that student for the getSelectedStudent getters before
 * onInfoClicked runs. The count the screen shows is stored separately through setSelectedCount and
 * is not derived from the ticks.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponSelectionModel.Student

/**
 * Students a coupon may be for, each with a box to tick (unless the list is read-only) and an
 * info button that opens the student's courses and batches through onInfoClicked.
 */
class StudentSelectionAdapter(
    private val listener: Listener,
    private val onInfoClicked: () -> Unit
) : RecyclerView.Adapter<StudentSelectionAdapter.Holder>() {

    interface Listener {
        fun onStudentChecked(id: String)
        fun onStudentUnchecked(id: String)
    }

    private val students = ArrayList<Student>()
    /**
     * Ids keep insertion order and the set drops duplicates, so ticking a student or selecting all
     * twice still counts that student once.
     */
    private val checked = LinkedHashSet<String>()
    private var selectable = true
    private var selectedStudent: Student? = null
    private var selectedCount = 0

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
        notifyDataSetChanged()
    }

    /**
     * Replaces the rows but not the ticks, so a student listed again after a refresh shows as
     * ticked.
     */
    fun setStudents(list: List<Student>?) {
        students.clear()
        list?.let { students.addAll(it) }
        notifyDataSetChanged()
    }

    fun addStudents(list: List<Student>?) {
        // A null or empty page changes nothing. Otherwise only the new range is announced: 20 rows
        // plus 10 more inserts positions 20 to 29.
        if (list.isNullOrEmpty()) return
        val start = students.size
        students.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun selectAll() {
        // Ticks only students already loaded and skips any with a null id, so later pages arrive
        // unticked.
        students.mapNotNullTo(checked) { it.id }
        notifyDataSetChanged()
    }

    fun deselectAll() {
        checked.clear()
        notifyDataSetChanged()
    }

    /** How many students are ticked. */
    fun getCheckedCount(): Int = checked.size

    /** How many students the coupon is for, as the screen counts them after select or deselect all. */
    fun setSelectedCount(count: Int) {
        selectedCount = count
    }

    fun getSelectedCount(): Int = selectedCount

    /** The student whose info button was tapped last. */
    fun getSelectedStudentName(): String? = selectedStudent?.name

    fun getSelectedStudentCourses(): ArrayList<String>? = selectedStudent?.courses

    fun getSelectedStudentBatches(): ArrayList<String>? = selectedStudent?.batches

    override fun getItemCount(): Int = students.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_student, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = students[position]
        holder.name.text = student.name
        holder.mobile.text = student.mobile
        holder.check.visibility = if (selectable) View.VISIBLE else View.GONE
        // The recycled box still holds the previous row's listener, so it is cleared before
        // isChecked is set. Otherwise setting it would tick or untick that other student.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = student.id in checked
        holder.check.setOnCheckedChangeListener { _, isChecked ->
            val id = student.id ?: return@setOnCheckedChangeListener
            if (isChecked) {
                checked.add(id)
                listener.onStudentChecked(id)
            } else {
                checked.remove(id)
                listener.onStudentUnchecked(id)
            }
        }
        holder.info.setOnClickListener {
            selectedStudent = student
            onInfoClicked()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvStudentName)
        val mobile: TextView = view.findViewById(R.id.tvStudentMobile)
        val check: CheckBox = view.findViewById(R.id.chkStudent)
        val info: ImageView = view.findViewById(R.id.ivStudentInfo)
    }
}
