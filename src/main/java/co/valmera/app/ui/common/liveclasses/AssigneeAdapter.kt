/*
 * Shows tutors as rows with a marker on one selected row, kept as a single index rather than in
 * the models. Callers can preselect a tutor through getPositionOfUser and setSelectedPosition. A
 * tap moves the marker, redraws all rows and hands the tapped tutor to the listener.
 */
package co.valmera.app.ui.common.liveclasses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.AssigneeData

/** The tutors a class can be assigned to; a tap picks one and tells the listener. */
class AssigneeAdapter(
    private val assignees: ArrayList<AssigneeData>,
    private val listener: AssigneeListener
) : RecyclerView.Adapter<AssigneeAdapter.Holder>() {

    interface AssigneeListener {
        fun onAssigneeUpdated(response: AssigneeData)
    }

    /**
     * Starts at 0, so the first tutor is marked before any choice is made. getSelectedAssignee
     * returns null only when the index falls outside the list, as with an empty list.
     */
    private var selectedPosition = 0

    /** The row of this user, or 0 when none matches. */
    fun getPositionOfUser(userId: Int?): Int = assignees.indexOfFirst { it.userId == userId }.coerceAtLeast(0)

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun getSelectedAssignee(): AssigneeData? = assignees.getOrNull(selectedPosition)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_assignee_liveclass, parent, false))

    override fun getItemCount() = assignees.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = assignees[position].name
        holder.selected.visibility = if (position == selectedPosition) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            // The holder's current position is read at tap time rather than the bound position,
            // since rows may have moved since binding.
            val clickedPosition = holder.adapterPosition
            setSelectedPosition(clickedPosition)
            listener.onAssigneeUpdated(assignees[clickedPosition])
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_assignee_name)
        val selected: View = view.findViewById(R.id.iv_assignee_selected)
    }
}
