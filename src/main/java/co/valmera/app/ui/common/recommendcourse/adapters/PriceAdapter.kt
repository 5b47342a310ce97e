/*
 * Shows a bill as title and amount rows. setPriceDetails replaces every row at once and redraws,
 * and getRows lets the caller read back what is shown.
 */
package co.valmera.app.ui.common.recommendcourse.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel

/** The rows of a cart's bill: each course, the coupon and the total. */
class PriceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rows = ArrayList<CourseCouponsModel.PriceRow>()

    fun setPriceDetails(rows: ArrayList<CourseCouponsModel.PriceRow>) {
        this.rows.clear()
        this.rows.addAll(rows)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, not a copy, so a later setPriceDetails changes what the
     * caller holds.
     */
    fun getRows(): List<CourseCouponsModel.PriceRow> = rows

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_price_row, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        holder.itemView.findViewById<TextView>(R.id.tv_price_row_title).text = row.title
        holder.itemView.findViewById<TextView>(R.id.tv_price_row_value).text =
            holder.itemView.context.getString(R.string.store_amount, row.value / 100.0)
    }

    override fun getItemCount() = rows.size
}
