/*
 * Keeps its own copy of a coupon's students. setStudents replaces the whole list and redraws every
 * row, while addStudents appends a page and announces only the new rows.
 */
package co.valmera.app.ui.tutor.coupon.students

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStudentBaseModel.User

/** The students a coupon is for: name and mobile. */
class CouponStudentAdapter(private val context: Context) : RecyclerView.Adapter<CouponStudentAdapter.Holder>() {

    /**
     * Owned by the adapter: the lists passed in are copied into it, so later changes to those
     * lists are not shown.
     */
    private val students = ArrayList<User>()

    fun setStudents(list: List<User>?) {
        students.clear()
        // A null list leaves the adapter empty.
        list?.let { students.addAll(it) }
        notifyDataSetChanged()
    }

    fun addStudents(list: List<User>?) {
        // A null or empty page adds nothing and sends no notification.
        if (list.isNullOrEmpty()) return
        // With 20 rows present and 10 added, start is 20 and rows 20 to 29 are announced as
        // inserted.
        val start = students.size
        students.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = students.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_coupon_student_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = students[position].name
        holder.mobile.text = students[position].mobile
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvStudentName)
        val mobile: TextView = view.findViewById(R.id.tvStudentMobile)
    }
}
