/*
 * Keeps the shown rows and the picks apart. The rows change with each page or search, while the
 * picks sit in an insertion-ordered set that only taps and setSelectedUsers change. Each box's
 * state is read from that set at bind time. getSelectedUsers returns a copy in pick order.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser

/**
 * The students and batches to pick from, each with a check; the picks outlive new searches and
 * pages. Without multiSelect a pick replaces the one before.
 */
class RecommendUserAdapter(private val context: Context, private val multiSelect: Boolean) :
    RecyclerView.Adapter<RecommendUserAdapter.Holder>() {

    private val users = ArrayList<RecommendUser>()
    /**
     * Because this is a set, a user picked twice is held once, going by the user's equality.
     */
    private val selected = LinkedHashSet<RecommendUser>()

    /** append: after the rows shown; else in their place. */
    fun updateUsers(append: Boolean, list: List<RecommendUser>) {
        if (!append) users.clear()
        users.addAll(list)
        notifyDataSetChanged()
    }

    /** Empties the rows; the picks stay. */
    fun reset() {
        users.clear()
        notifyDataSetChanged()
    }

    fun setSelectedUsers(list: List<RecommendUser>) {
        selected.clear()
        selected.addAll(list)
        notifyDataSetChanged()
    }

    fun getSelectedUsers(): ArrayList<RecommendUser> = ArrayList(selected)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_recommend_user, parent, false))

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        // The old listener is removed first, so setting isChecked on a recycled row changes no
        // pick.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = user.name
        holder.check.isChecked = selected.contains(user)
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                // With single selection the set is emptied first and all rows are redrawn, so the
                // earlier pick's box unchecks: picking B after A leaves only B.
                if (!multiSelect) selected.clear()
                selected.add(user)
                if (!multiSelect) notifyDataSetChanged()
            } else {
                selected.remove(user)
            }
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cb_recommend_user)
    }
}
