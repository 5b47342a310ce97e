/*
 * Holds a coupon's redemptions for a RecyclerView, one row per use showing the student, the course
 * and the formatted time. setRedemptions replaces the whole list, and addRedemptions appends a
 * later page and announces only the inserted range. Tapping a row hands that redemption to the
 * Listener so the screen can show its amounts.
 */
package co.valmera.app.ui.tutor.coupon.usage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponRedemptionModel
import co.valmera.app.utils.DateUtils

/** A coupon's uses: who, on which course, when; a tap shows the amounts. */
class CouponUsageAdapter(
    private val context: Context,
    private val listener: Listener
) : RecyclerView.Adapter<CouponUsageAdapter.Holder>() {

    interface Listener {
        fun showRedemptionDetails(model: CouponRedemptionModel?)
    }

    private val redemptions = ArrayList<CouponRedemptionModel>()

    /**
     * A null list empties the adapter; a full redraw follows because every position may change.
     */
    fun setRedemptions(list: List<CouponRedemptionModel>?) {
        redemptions.clear()
        list?.let { redemptions.addAll(it) }
        notifyDataSetChanged()
    }

    fun addRedemptions(list: List<CouponRedemptionModel>?) {
        // A null or empty page returns early, so no empty range is announced.
        if (list.isNullOrEmpty()) return
        // New rows start at the old size: 20 rows plus 5 new ones notify positions 20 to 24.
        val start = redemptions.size
        redemptions.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = redemptions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_coupon_usage, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val use = redemptions[position]
        holder.name.text = use.studentName
        holder.course.text = use.courseName
        // A missing time sets null text, clearing whatever a recycled row showed before.
        holder.date.text = use.redeemedAt?.let { DateUtils.formatDateTime(it) }
        // The click listener is set again on every bind, so a recycled row reports the redemption
        // it now shows.
        holder.itemView.setOnClickListener { listener.showRedemptionDetails(use) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvStudentName)
        val course: TextView = view.findViewById(R.id.tvCourseName)
        val date: TextView = view.findViewById(R.id.tvRedeemedAt)
    }
}
