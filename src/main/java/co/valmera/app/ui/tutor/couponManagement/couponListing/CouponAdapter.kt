/*
 * Holds the coupon listing rows for a RecyclerView and binds each coupon's code, name, discount
 * text, status and type into an inflated row. setItems replaces the list, for a first page or a
 * refresh. addItems appends a later page and announces only the new range. Two listener callbacks
 * tell a tap on the row apart from a tap on the options icon.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingModel

/** The org's coupons: code, name, discount, status and type; a tap opens one, the dots its options. */
class CouponAdapter(private val listener: Listener) : RecyclerView.Adapter<CouponAdapter.Holder>() {

    /**
     * Both callbacks receive the bound model itself rather than a position.
     */
    interface Listener {
        fun onCouponClicked(couponListingModel: CouponListingModel)
        fun onOptionsClicked(couponListingModel: CouponListingModel)
    }

    private val items = ArrayList<CouponListingModel>()

    /**
     * A null list empties the adapter; a full redraw follows because every position may change.
     */
    fun setItems(list: List<CouponListingModel>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    fun addItems(list: List<CouponListingModel>?) {
        // A null or empty page returns early, so no empty insertion is announced.
        if (list.isNullOrEmpty()) return
        // New rows start at the old size: 10 rows plus 10 more notify positions 10 to 19.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_listing, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val coupon = items[position]
        // A missing nested code, status or type object gives null text, an empty field, instead of
        // an exception.
        holder.code.text = coupon.couponCode?.code
        holder.name.text = coupon.name
        holder.discount.text = coupon.discountText
        holder.status.text = coupon.couponStatus?.status
        holder.type.text = coupon.couponType?.type
        // Both listeners are set on every bind so that a recycled holder reports the coupon it now
        // shows.
        holder.itemView.setOnClickListener { listener.onCouponClicked(coupon) }
        holder.options.setOnClickListener { listener.onOptionsClicked(coupon) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val code: TextView = view.findViewById(R.id.tvCouponCode)
        val name: TextView = view.findViewById(R.id.tvCouponName)
        val discount: TextView = view.findViewById(R.id.tvCouponDiscount)
        val status: TextView = view.findViewById(R.id.tvCouponStatus)
        val type: TextView = view.findViewById(R.id.tvCouponType)
        val options: ImageView = view.findViewById(R.id.ivCouponOptions)
    }
}
