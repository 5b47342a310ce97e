/*
 * Binds each AttendanceItem to a row with a name, a present box and a remark label. Rows write
 * checkbox changes straight into their items, so getItems() returns the edited marks. A remark
 * click passes the row's item to the listener.
 */
package co.valmera.app.ui.tutor.attendance.viewmark

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.attendance.AttendanceItem

/**
 * One class's students: a present/absent box each (changeable with the attendance permission) and,
 * once the class is saved, a remark button.
 */
class AttendanceAdapter(
    private val context: Context?,
    private var items: ArrayList<AttendanceItem>,
    private val canMark: Boolean,
    private val listener: AttendanceAdapterListener
) : RecyclerView.Adapter<AttendanceAdapter.Holder>() {

    interface AttendanceAdapterListener {
        fun onRemarkClick(attendanceItem: AttendanceItem)
    }

    /**
     * When true, every row shows the remark label, even for a student without an attendance
     * record.
     */
    private var feedbackEnabled = false

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_attendance_student)
        val present: CheckBox = view.findViewById(R.id.cb_attendance_present)
        val remark: TextView = view.findViewById(R.id.tv_attendance_remark)
    }

    /**
     * Returns the same list the rows edit, not a copy.
     */
    fun getItems(): ArrayList<AttendanceItem> = items

    fun setFeedbackEnabled(enabled: Boolean) {
        feedbackEnabled = enabled
    }

    fun setAttendanceList(list: ArrayList<AttendanceItem>) {
        // The list is kept by reference, so the caller's later changes to it show up in the rows.
        items = list
        notifyDataSetChanged()
    }

    /** Replaces the item of the same student. */
    fun updateItem(item: AttendanceItem) {
        val position = items.indexOfFirst { it.studentId == item.studentId }
        // A student not in the list is ignored.
        if (position == -1) return
        items[position] = item
        notifyItemChanged(position)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_attendance, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // The old listener is removed first, so setting isChecked on a recycled holder cannot
        // write into the item it showed before.
        holder.present.setOnCheckedChangeListener(null)
        holder.present.isChecked = item.present == 1
        holder.present.isEnabled = canMark
        // Checked stores 1 and unchecked stores 0 in the item itself.
        holder.present.setOnCheckedChangeListener { _, checked -> item.present = if (checked) 1 else 0 }
        holder.remark.text = item.remark ?: holder.remark.context.getString(R.string.attendance_add_remark)
        // Shown when feedback is enabled or the item has a record id other than -1.
        holder.remark.visibility = if (feedbackEnabled || item.attendaceId != -1) View.VISIBLE else View.GONE
        holder.remark.setOnClickListener { listener.onRemarkClick(item) }
    }
}
