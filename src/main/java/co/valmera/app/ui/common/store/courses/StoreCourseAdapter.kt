/*
 * Binds store course models to rows whose layout each subclass picks. The adapter writes into the
 * courses list the caller passed in: clearCourses empties it, and addCourses appends a page and
 * notifies only the inserted range. Guest mode hides the purchased label, and changing it redraws
 * every row.
 */
package co.valmera.app.ui.common.store.courses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.utils.AppConstants

/**
 * The store's course rows: name and price (what the buyer pays, in hundredths, beside the full
 * price when lower); a purchased course is marked, except for a guest.
 */
abstract class StoreCourseAdapter(
    protected val context: Context,
    val courses: ArrayList<CourseBaseModel>,
    private val listener: CourseClickListener,
    private val itemLayout: Int
) : RecyclerView.Adapter<StoreCourseAdapter.Holder>() {

    private var guestMode = false

    fun setGuestMode(guest: Boolean) {
        guestMode = guest
        notifyDataSetChanged()
    }

    fun clearCourses() {
        courses.clear()
        notifyDataSetChanged()
    }

    fun addCourses(list: List<CourseBaseModel>?) {
        // A null or empty page changes nothing and sends no notification.
        if (list.isNullOrEmpty()) return
        // The insert starts at the old size: 20 rows plus a page of 20 notifies positions 20 to
        // 39.
        val from = courses.size
        courses.addAll(list)
        notifyItemRangeInserted(from, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(itemLayout, parent, false))

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val course = courses[position]
        holder.name.text = course.name
        // Payable falls back to the list price and then 0, both in hundredths. Price 50000 with
        // payable 39900 gives 399 against 500, so the was-price string is used; equal values show
        // the payable alone.
        val pays = (course.totalPayableAmount ?: course.price ?: 0f) / 100f
        val full = (course.price ?: 0f) / 100f
        holder.price.text = if (full > pays) context.getString(R.string.store_course_price_was, money(pays), money(full))
        else money(pays)
        holder.status.visibility =
            if (!guestMode && course.isPurchased == AppConstants.YesNo.YES.value) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { listener.onCourseClicked(course) }
    }

    /**
     * Whole amounts drop their decimals (500.0 shows 500); others get two places in the default
     * locale (399.5 shows 399.50).
     */
    private fun money(amount: Float) = if (amount % 1f == 0f) amount.toInt().toString() else String.format("%.2f", amount)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_course_name)
        val price: TextView = view.findViewById(R.id.tv_course_price)
        val status: TextView = view.findViewById(R.id.tv_course_status)
    }
}

/** Courses as list rows. */
class CourseListAdapter(context: Context, courses: ArrayList<CourseBaseModel>, listener: CourseClickListener) :
    StoreCourseAdapter(context, courses, listener, R.layout.item_store_course_list)

/** Courses as cards. */
class CourseGridAdapter(context: Context, courses: ArrayList<CourseBaseModel>, listener: CourseClickListener) :
    StoreCourseAdapter(context, courses, listener, R.layout.item_store_course_grid)
