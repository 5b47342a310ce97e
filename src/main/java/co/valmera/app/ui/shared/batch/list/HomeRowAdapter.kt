/*
 * Shows a home list's rows. A page builds HomeRow values and hands the whole list to submit, which
 * replaces the adapter's rows and redraws them all. Each bind copies one row onto the
 * item_home_list_row views, hiding an empty subtitle or value, bolding header rows and clearing
 * the click of rows without one.
 */
package co.valmera.app.ui.shared.batch.list

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** One row of a home list: a title, an optional subtitle and value; a header row names a group. */
class HomeRow(
    val title: String,
    val subtitle: String? = null,
    val value: String? = null,
    val header: Boolean = false,
    val onClick: (() -> Unit)? = null
)

/** Shows the rows of a home list. */
class HomeRowAdapter : RecyclerView.Adapter<HomeRowAdapter.RowHolder>() {

    private val rows = ArrayList<HomeRow>()

    fun submit(newRows: List<HomeRow>) {
        // Copies newRows in, so later changes to the caller's list show only on the next submit.
        rows.clear()
        rows.addAll(newRows)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_list_row, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        // Set both ways because holders are recycled: a reused header view must go back to normal.
        holder.title.setTypeface(null, if (row.header) Typeface.BOLD else Typeface.NORMAL)
        holder.subtitle.text = row.subtitle
        holder.subtitle.visibility = if (row.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.value.text = row.value
        holder.value.visibility = if (row.value.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A null listener drops the one a recycled view kept; setOnClickListener makes the view
        // clickable, so the next line resets that.
        holder.itemView.setOnClickListener(row.onClick?.let { click -> View.OnClickListener { click() } })
        holder.itemView.isClickable = row.onClick != null
    }

    /** The views of one row. */
    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_home_row_title)
        val subtitle: TextView = view.findViewById(R.id.tv_home_row_subtitle)
        val value: TextView = view.findViewById(R.id.tv_home_row_value)
    }
}
