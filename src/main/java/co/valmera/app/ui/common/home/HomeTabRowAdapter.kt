/*
 * Defines the row model of the home tabs' lists and the RecyclerView adapter that shows it. submit
 * replaces the full list and filter replaces the search text. Both go through applyFilter, which
 * rebuilds the visible rows from allRows and redraws the whole list. So a new list keeps the
 * current search, and a new search works on the latest list. Binding sets each recycled row's
 * title, optional subtitle and value, switch and click from its row model.
 */
package co.valmera.app.ui.common.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** One row of a home tab's list: a title, an optional subtitle and value, and a switch when checked is set. */
class HomeTabRow(
    val title: String,
    val subtitle: String? = null,
    val value: String? = null,
    val checked: Boolean? = null,
    val onCheckedChange: ((Boolean) -> Unit)? = null,
    val onClick: (() -> Unit)? = null
)

/** Shows a home tab's rows; with a search text set, only the rows whose title or subtitle holds it. */
class HomeTabRowAdapter : RecyclerView.Adapter<HomeTabRowAdapter.RowHolder>() {

    /**
     * Every row last submitted. rows is the visible subset, and adapter positions index rows, not
     * allRows.
     */
    private val allRows = ArrayList<HomeTabRow>()
    private val rows = ArrayList<HomeTabRow>()
    private var searchText: String? = null

    fun submit(newRows: List<HomeTabRow>) {
        allRows.clear()
        allRows.addAll(newRows)
        applyFilter()
    }

    fun filter(text: String?) {
        // Trimmed, so whitespace-only text counts as empty and shows every row. For example, "
        // math " matches a title "Maths class".
        searchText = text?.trim()
        applyFilter()
    }

    private fun applyFilter() {
        val text = searchText
        rows.clear()
        rows.addAll(
            if (text.isNullOrEmpty()) allRows
            else allRows.filter { it.title.contains(text, true) || it.subtitle?.contains(text, true) == true }
        )
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_tab_row, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        holder.subtitle.text = row.subtitle
        holder.subtitle.visibility = if (row.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.value.text = row.value
        holder.value.visibility = if (row.value.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The old listener is cleared before isChecked is set. Otherwise setting the state on a
        // recycled holder would fire the callback of the row it showed before.
        holder.switch.setOnCheckedChangeListener(null)
        holder.switch.visibility = if (row.checked == null) View.GONE else View.VISIBLE
        // A null checked hides the switch and leaves it unchecked.
        holder.switch.isChecked = row.checked == true
        holder.switch.setOnCheckedChangeListener { _, isChecked -> row.onCheckedChange?.invoke(isChecked) }
        // A null onClick removes any listener left from the holder's earlier row. isClickable is
        // set afterwards because setOnClickListener makes the view clickable, and setting null
        // does not undo that.
        holder.itemView.setOnClickListener(row.onClick?.let { click -> View.OnClickListener { click() } })
        holder.itemView.isClickable = row.onClick != null
    }

    /** The views of one row. */
    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_home_tab_row_title)
        val subtitle: TextView = view.findViewById(R.id.tv_home_tab_row_subtitle)
        val value: TextView = view.findViewById(R.id.tv_home_tab_row_value)
        val switch: SwitchCompat = view.findViewById(R.id.sw_home_tab_row)
    }
}
