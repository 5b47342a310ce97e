/*
 * Shows each recipient label as a padded TextView. When removable is set, each label gets a close
 * icon and a tap reports its current position to the listener. The adapter never removes an item
 * itself; its list changes only through setRecipients or clearRecipients, and each setter redraws
 * the whole list.
 */
package co.valmera.app.ui.common.recipients.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** Recipients' labels as chips; while removable, tapping one asks the listener to remove it. */
class RecipientsAdapter(
    private val context: Context,
    private var recipients: ArrayList<String>,
    private var removable: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<RecipientsAdapter.Holder>() {

    interface Listener {
        fun onRecipientRemoved(position: Int)
    }

    class Holder(val label: TextView) : RecyclerView.ViewHolder(label)

    fun setRecipients(recipients: ArrayList<String>) {
        this.recipients = recipients
        notifyDataSetChanged()
    }

    fun clearRecipients() {
        // Replaces the reference with a new empty list, so the caller's list is left unchanged.
        recipients = ArrayList()
        notifyDataSetChanged()
    }

    fun setRemovable(removable: Boolean) {
        this.removable = removable
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = recipients.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Converts 8dp to pixels; at density 2.75 this gives 22px.
        val pad = (8 * context.resources.displayMetrics.density).toInt()
        return Holder(TextView(context).apply { setPadding(pad, pad, pad, pad) })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.label.text = recipients[position]
        holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (removable) R.drawable.ic_close_cross else 0, 0)
        holder.label.setOnClickListener {
            // The position is read when the tap happens and NO_POSITION is skipped, so a tap
            // during a removal or a layout change reports no stale index.
            if (removable && holder.adapterPosition != RecyclerView.NO_POSITION) listener.onRecipientRemoved(holder.adapterPosition)
        }
    }
}
