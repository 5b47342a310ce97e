/*
 * Binds a filter's options to check boxes whose state on each bind comes from the selected map,
 * keyed by option id. The adapter never edits that map itself; it reports each change to the
 * listener, and rebinding follows only the map passed to setSelectedItems. addItems either
 * replaces the options or appends a further page to them.
 */
package co.valmera.app.ui.common.videostore.genericfilters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.utils.AppConstants

/**
 * A filter's options with check or radio selection; the checked ones are those in the selected
 * map (by id), which the listener keeps. With a maximum above 0, a check beyond it is refused and
 * reported to the listener.
 */
class FilterAdapter(
    private val sectionIndex: Int,
    private val limitSelection: Boolean,
    private val selectionType: AppConstants.SelectionType,
    private val items: ArrayList<NameId>,
    private val listener: SelectionListener,
    private val minSelection: Int = 0,
    private val maxSelection: Int = 0
) : RecyclerView.Adapter<FilterAdapter.Holder>() {

    interface SelectionListener {
        fun onSelectionLimitReached(position: Int, minSelectionAllowed: Int, maxSelectionAllowed: Int, pos: Int, sectionIndex: Int)
        fun onItemSelected(position: Int, selectedItem: NameId, isChecked: Boolean)
    }

    private var selected: Map<Int, NameId> = HashMap()

    /**
     * Keeps the given map itself rather than a copy, and redraws every row from it.
     */
    fun setSelectedItems(selectedItems: Map<Int, NameId>) {
        selected = selectedItems
        notifyDataSetChanged()
    }

    fun addItems(reset: Boolean, list: List<NameId>) {
        if (reset) items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter_option, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // The old listener is removed first, so setting isChecked on a recycled row does not
        // report a change.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = item.name
        holder.check.isChecked = selected.containsKey(item.id)
        // The position is read when the box changes, so it reflects any moves since the row was
        // bound.
        holder.check.setOnCheckedChangeListener { button, checked ->
            val at = holder.bindingAdapterPosition
            // The limit applies only to checks of CHECK type, with limitSelection on and a maximum
            // above 0. For example, with a maximum of 3 and 3 already selected, a fourth check is
            // undone and reported as the limit instead of selected. minSelection is only passed on
            // to the listener.
            if (checked && selectionType == AppConstants.SelectionType.CHECK && limitSelection
                && maxSelection > 0 && selected.size >= maxSelection) {
                button.isChecked = false
                listener.onSelectionLimitReached(at, minSelection, maxSelection, at, sectionIndex)
                return@setOnCheckedChangeListener
            }
            if (!checked && selectionType == AppConstants.SelectionType.RADIO) {
                // A radio option is changed by choosing another one.
                button.isChecked = true
                return@setOnCheckedChangeListener
            }
            listener.onItemSelected(at, item, checked)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cb_filter_option)
    }
}
