/*
 * Binds the course rows a live class can be offered to. Each row's check state is kept in the
 * course model's isSelected, so it survives recycling and paging. Pages arrive through
 * updateCourses, which either replaces or extends the backing list. A checked change writes the
 * model and then reports the course and its row position to the listener.
 */
package co.valmera.app.ui.common.live.courses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.common.utils.isSelected

/**
 * The courses to pick for a live class, each with its student count and a check box. The course
 * the class was started from (entityId) stays picked.
 */
class CourseListLiveAdapter(
    private val courses: ArrayList<LiveCourseModel>,
    private val listener: Listener,
    private val entityId: Int
) : RecyclerView.Adapter<CourseListLiveAdapter.Holder>() {

    interface Listener {
        fun onCourseSelected(liveCourseModel: LiveCourseModel, position: Int, isSelected: Boolean)
    }

    fun getCourses(): List<LiveCourseModel> = courses

    /** A refresh replaces the list; otherwise the page is appended. */
    fun updateCourses(refreshData: Boolean, page: List<LiveCourseModel>) {
        // The list passed to the constructor is the one changed here, so a caller that still holds
        // it sees the same courses.
        if (refreshData) courses.clear()
        courses.addAll(page)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_course_list_live, parent, false))

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        holder.name.text = course.name
        holder.students.text = holder.itemView.resources.getString(R.string.live_course_students, course.subscribers ?: 0)
        val fixed = course.courseId == entityId
        // The old listener is cleared before isChecked is set; otherwise the recycled row's
        // previous listener would fire and mark the wrong course.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = fixed || course.isSelected.isSelected()
        // The entity's own course is shown checked and disabled, and the row tap below skips it,
        // so it cannot be unpicked from the list.
        holder.check.isEnabled = !fixed
        holder.check.setOnCheckedChangeListener { _, checked ->
            course.isSelected = if (checked) 1 else 0
            listener.onCourseSelected(course, holder.adapterPosition, checked)
        }
        holder.itemView.setOnClickListener { if (!fixed) holder.check.toggle() }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_live_course_name)
        val students: TextView = view.findViewById(R.id.tv_live_course_students)
        val check: CheckBox = view.findViewById(R.id.cb_live_course)
    }
}
