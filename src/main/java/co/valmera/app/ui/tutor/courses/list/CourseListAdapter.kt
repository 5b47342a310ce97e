/*
 * Lists courses with their formatted price in a RecyclerView and keeps the ticked course ids in a
 * set apart from the rows, so ticks survive replacing or appending pages. Binding reads each box
 * from the set, and a change updates the set before the listener hears of it. A tap anywhere on
 * the row reports the course itself. The adapter works on the ArrayList the caller passed in, so
 * setCourses and addCourses change the caller's list too.
 */
package co.valmera.app.ui.tutor.courses.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.utils.ShareHelper

/**
 * The org's courses with their price; when selection is on, each has a box to tick. The ticked
 * ones are kept by id across pages; select all ticks every course listed.
 */
class CourseListAdapter(
    private val context: Context,
    private val courses: ArrayList<CourseBaseModel>,
    private val listener: CourseClickListener
) : RecyclerView.Adapter<CourseListAdapter.Holder>() {

    interface CourseClickListener {
        fun onCourseClicked(courseBaseModel: CourseBaseModel)
        fun onCourseChecked(id: String)
        fun onCourseUnchecked(id: String)
    }

    /**
     * Boxes start hidden until the screen turns selection on.
     */
    private var selectionEnabled = false
    private var minCartValue: Float? = null
    private val selected = LinkedHashSet<String>()

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
        notifyDataSetChanged()
    }

    /** The coupon's minimum order value, which the courses listed cost at least. */
    fun setMinCartValue(value: Float?) {
        minCartValue = value
        notifyDataSetChanged()
    }

    fun setCourses(list: List<CourseBaseModel>?) {
        courses.clear()
        list?.let { courses.addAll(it) }
        notifyDataSetChanged()
    }

    fun addCourses(list: List<CourseBaseModel>?) {
        if (list.isNullOrEmpty()) return
        val start = courses.size
        courses.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun selectAll() {
        // Null ids are skipped, and courses not yet loaded stay unticked.
        courses.mapNotNullTo(selected) { it.id }
        notifyDataSetChanged()
    }

    /** Unticks the courses listed from position from on. */
    fun deselectAll(from: Int) {
        // With 10 courses listed and from set to 4, positions 4 to 9 are unticked while 0 to 3
        // keep their ticks. A from past the end changes nothing, and a negative one makes drop
        // throw.
        courses.drop(from).forEach { selected.remove(it.id) }
        notifyDataSetChanged()
    }

    fun clearSelection() {
        // Unlike deselectAll, this also drops ticked ids whose courses are not listed.
        selected.clear()
        notifyDataSetChanged()
    }

    /**
     * Ids come back in the order they were first ticked.
     */
    fun getSelectedIds(): List<String> = selected.toList()

    override fun getItemCount(): Int = courses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_coupon_course, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        holder.name.text = course.name
        holder.price.text = ShareHelper.getInstance().formatValue(course.price?.toString())
        holder.check.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
        // The recycled box's old listener is removed first, or setting isChecked would tick or
        // untick another course.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = course.id in selected
        holder.check.setOnCheckedChangeListener { _, checked ->
            val id = course.id ?: return@setOnCheckedChangeListener
            if (checked) {
                selected.add(id)
                listener.onCourseChecked(id)
            } else {
                selected.remove(id)
                listener.onCourseUnchecked(id)
            }
        }
        holder.itemView.setOnClickListener { listener.onCourseClicked(course) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvCourseName)
        val price: TextView = view.findViewById(R.id.tvCoursePrice)
        val check: CheckBox = view.findViewById(R.id.chkCourse)
    }
}
