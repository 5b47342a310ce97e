/*
 * Shows the course's share targets in rows that reuse the course tab item layout, labelled with
 * each link's type. setLinks copies the given links into the adapter's own list and redraws every
 * row. A tap hands that row's link to the listener.
 */
package co.valmera.app.ui.common.store.course.overview.share

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The apps a course can be shared to, as the backend's social links name them; a tap goes to the listener. */
class ShareAppsAdapter(private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onShareAppClick(data: GetOverviewModel.Links)
    }

    private val links = ArrayList<GetOverviewModel.Links>()

    fun setLinks(links: ArrayList<GetOverviewModel.Links>, moreAppsText: String?) {
        // Copies rather than keeps the caller's list, so later changes to it stay out of the
        // adapter until setLinks runs again.
        this.links.clear()
        this.links.addAll(links)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_course_tab, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val link = links[position]
        holder.itemView.findViewById<TextView>(R.id.tv_course_tab_item).text = link.type
        holder.itemView.setOnClickListener { listener.onShareAppClick(link) }
    }

    override fun getItemCount() = links.size
}
