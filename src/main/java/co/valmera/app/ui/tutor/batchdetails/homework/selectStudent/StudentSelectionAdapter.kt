/*
 * Tracks which students are ticked using ids rather than row positions, so the choice survives
 * paging and recycling. isChosen reads selectedIds or unselectedIds depending on the select-all
 * mode. toggle updates both sets and reports to the listener whether the header tick should be on.
 * New pages add their ids through addLoaded, so selectedIds stays in step while select-all is on.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel

/**
 * Students with a tick each. The choice is kept as ids: with select-all on, every student counts
 * as chosen except the unselected ids, and the ids of the rows loaded are listed as selected too.
 */
class StudentSelectionAdapter(private val items: ArrayList<StudentBaseModel>) :
    RecyclerView.Adapter<StudentSelectionAdapter.Holder>() {

    interface OnSelectAllListener {
        fun onAllSelectedChanged(isAll: Boolean)
    }

    /**
     * Without select-all this set is the whole choice. With select-all it holds only the loaded
     * students who are still ticked.
     */
    val selectedIds: LinkedHashSet<Int>? = LinkedHashSet()
    /**
     * Gains ids only while select-all is on. Each id belongs to a student unticked by hand.
     */
    val unselectedIds: LinkedHashSet<Int>? = LinkedHashSet()

    private var allSelected = false
    /**
     * While true, toggling without select-all never reports the header tick as on.
     */
    private var searching = false
    private var listener: OnSelectAllListener? = null

    fun setOnSelectAllListener(listener: OnSelectAllListener) {
        this.listener = listener
    }

    /** Whether the rows are a search's results rather than the whole list. */
    fun setSearching(searching: Boolean) {
        this.searching = searching
    }

    /**
     * Unlike selectAll, this changes only the mode. It leaves both id sets and the rows as they
     * are.
     */
    fun setAllSelected(allSelected: Boolean) {
        this.allSelected = allSelected
    }

    fun hasItems(): Boolean = items.isNotEmpty()

    /**
     * No change is notified here. The caller redraws through notifyDataChanged.
     */
    fun setItems(students: ArrayList<StudentBaseModel>) {
        items.clear()
        addLoaded(students)
    }

    fun addItems(students: ArrayList<StudentBaseModel>) {
        val start = items.size
        addLoaded(students)
        notifyItemRangeInserted(start, students.size)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() = notifyDataSetChanged()

    /** Ticks or clears every student, loaded or not. */
    @SuppressLint("NotifyDataSetChanged")
    fun selectAll(select: Boolean) {
        allSelected = select
        unselectedIds?.clear()
        selectedIds?.clear()
        // Only the loaded students are added. Students loaded later join through addLoaded.
        if (select) items.forEach { selectedIds?.add(idOf(it)) }
        notifyDataSetChanged()
        listener?.onAllSelectedChanged(select)
    }

    private fun addLoaded(students: List<StudentBaseModel>) {
        items.addAll(students)
        // With select-all on, each newly loaded student joins selectedIds unless it was unticked
        // earlier.
        if (allSelected) students.map(::idOf).filterNot { unselectedIds!!.contains(it) }.forEach { selectedIds?.add(it) }
    }

    /**
     * A student with neither id maps to -1, so all such students share one tick.
     */
    private fun idOf(student: StudentBaseModel): Int = student.studentId ?: student.id ?: -1

    private fun isChosen(id: Int) = if (allSelected) !unselectedIds!!.contains(id) else selectedIds!!.contains(id)

    private fun toggle(id: Int) {
        if (isChosen(id)) {
            selectedIds?.remove(id)
            if (allSelected) unselectedIds?.add(id)
        } else {
            selectedIds?.add(id)
            unselectedIds?.remove(id)
        }
        // With select-all on, the header stays ticked while nobody is unticked. Otherwise it is
        // ticked only outside a search, when every loaded student is ticked. For example, 3 loaded
        // and 3 ticked gives true.
        listener?.onAllSelectedChanged(
            if (allSelected) unselectedIds!!.isEmpty() else !searching && items.isNotEmpty() && items.all { isChosen(idOf(it)) }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_homework_student_select, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = items[position]
        val id = idOf(student)
        holder.name.text = student.name
        // The old listener is removed first, so setting the recycled box's state does not toggle a
        // student.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = isChosen(id)
        // The new checked value is ignored, and toggle flips the state based on the id sets.
        holder.check.setOnCheckedChangeListener { _, _ -> toggle(id) }
        // A tap anywhere on the row goes through the box's listener.
        holder.itemView.setOnClickListener { holder.check.toggle() }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_student_name)
        val check: CheckBox = view.findViewById(R.id.cb_student)
    }
}
