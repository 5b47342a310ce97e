/*
 * Lists a course's bundled courses followed by its recommended ones as checkboxes, and keeps the
 * set of ticked course ids. setBundleData fills the list and pre-ticks the bundled courses not yet
 * bought. Each tick or untick updates the set and hands a copy of it to the listener.
 * getSelectedCourses gives another copy, so no caller can change the adapter's own set.
 */
package co.valmera.app.ui.common.recommendcourse.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The courses offered with a course: the bundle's are in the cart, recommended ones the buyer ticks; bought ones can't be picked. */
class BundleCourseAdapter(
    private val listener: CourseSelectionListener,
    private val overviewModel: GetOverviewModel.OverViewCourseModel?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface CourseSelectionListener {
        fun onCoursesSelected(it: HashSet<Int>)
    }

    private val courses = ArrayList<BaseBundleModel.BundleCourse>()
    private val selected = HashSet<Int>()

    fun setBundleData(bundleModel: BaseBundleModel?) {
        courses.clear()
        bundleModel?.data?.bundledCourses?.let { bundled ->
            courses.addAll(bundled)
            // Pre-ticks each bundled course with isPurchased 0; ids already in the set stay, since
            // the set is not cleared here.
            bundled.filter { it.isPurchased == 0 }.forEach { selected.add(it.id) }
        }
        bundleModel?.data?.recommendedCourses?.let { courses.addAll(it) }
        notifyDataSetChanged()
    }

    fun getSelectedCourses(): HashSet<Int> = HashSet(selected)

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_bundle_course, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val course = courses[position]
        (holder.itemView as CheckBox).apply {
            // Detached first, so setting isChecked on a recycled view does not fire the previous
            // row's listener and change the set.
            setOnCheckedChangeListener(null)
            // The price is in hundredths, so 49900 is formatted as 499.0.
            text = context.getString(R.string.store_bundle_course, course.name, course.price / 100.0)
            isChecked = course.id in selected
            // A bought course keeps its tick state on screen but can't be toggled.
            isEnabled = course.isPurchased == 0
            setOnCheckedChangeListener { _, checked ->
                if (checked) selected.add(course.id) else selected.remove(course.id)
                listener.onCoursesSelected(HashSet(selected))
            }
        }
    }

    override fun getItemCount() = courses.size
}
