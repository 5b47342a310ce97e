/*
 * Shows the chosen recipients and, when removable, takes one off on tap and tells the listener
 * which one. The list belongs to the caller and is changed in place. getRecipients hands back that
 * same list, so removals show there too.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser

/** The chosen recipients as chips; when removable, a tap takes one off. */
class RecipientAdapter(
    private val context: Context,
    private val recipients: ArrayList<RecommendUser>,
    private val removable: Boolean,
    private val listener: RecipientListener
) : RecyclerView.Adapter<RecipientAdapter.Holder>() {

    interface RecipientListener {
        fun onRecipientRemoved(user: RecommendUser) {}
    }

    fun getRecipients(): ArrayList<RecommendUser> = recipients

    /** The list chosen replaces the one before. */
    fun addRecipients(list: List<RecommendUser>) {
        recipients.clear()
        // Repeats are dropped by equality, keeping the first of each and the original order: [A,
        // B, A] becomes [A, B].
        recipients.addAll(list.distinct())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_recommend_recipient, parent, false))

    override fun getItemCount() = recipients.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = recipients[position]
        holder.name.text = user.name
        holder.itemView.setOnClickListener {
            if (!removable) return@setOnClickListener
            val at = holder.bindingAdapterPosition
            // The position is NO_POSITION while the row is leaving the adapter; the tap then does
            // nothing, so removeAt never gets -1.
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            recipients.removeAt(at)
            // The row is removed by position, so only it is animated, and the listener gets the
            // user bound to that row.
            notifyItemRemoved(at)
            listener.onRecipientRemoved(user)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_recipient_name)
    }
}
