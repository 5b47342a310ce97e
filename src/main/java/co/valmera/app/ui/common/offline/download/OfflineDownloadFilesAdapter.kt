/*
 * Holds two lists. all is the full set given by the constructor or updateItems, and items is the
 * filtered, sorted copy the RecyclerView shows. Every change to the set, to an item's state, to
 * the sort or to the search query goes through show(). show() rebuilds items from all and reports
 * the new count to the listener's onEmptyStateChanged.
 */
package co.valmera.app.ui.common.offline.download

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.offline.ContentGroup
import co.valmera.app.data.offline.model.ContentItem
import co.valmera.app.utils.AppConstants
import com.google.android.exoplayer2.offline.Download

/**
 * The downloaded items: title, kind and state. A tap opens a document, or plays a video whose
 * download completed (a video whose download is gone is reported missing); the options icon asks
 * for the item's options. Search filters by title; sorts: 0 newest first, 1 oldest first, 2 title
 * A-Z, 3 title Z-A.
 */
class OfflineDownloadFilesAdapter(
    private var items: ArrayList<ContentItem>,
    private val groups: ArrayList<ContentGroup>,
    private val listener: Listener
) : RecyclerView.Adapter<OfflineDownloadFilesAdapter.Holder>(), Filterable {

    interface Listener {
        fun onEmptyStateChanged(count: Int)
        fun onItemClicked(content: ContentItem)
        fun onPlayRequested(content: ContentItem)
        fun onVideoMissing(content: ContentItem)
        fun onOptionsRequested(content: ContentItem)
    }

    /**
     * Starts as a copy of the constructor's list, which is shown unsorted and unfiltered until the
     * first call to show().
     */
    private var all: List<ContentItem> = ArrayList(items)
    private var sortType = 0
    private var query = ""

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_offline_title)
        val subtitle: TextView = view.findViewById(R.id.tv_offline_subtitle)
        val options: ImageView = view.findViewById(R.id.iv_offline_options)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_offline_download_file, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        holder.title.text = item.title
        holder.subtitle.text = context.getString(
            if (isDocument(item)) R.string.offline_kind_document else when (item.downloadState) {
                Download.STATE_COMPLETED -> R.string.offline_kind_video
                Download.STATE_FAILED -> R.string.offline_state_failed
                else -> R.string.offline_state_downloading
            }
        )
        holder.itemView.setOnClickListener {
            // A video that is still downloading or has failed does nothing when tapped.
            when {
                isDocument(item) -> listener.onItemClicked(item)
                item.download == null -> listener.onVideoMissing(item)
                item.downloadState == Download.STATE_COMPLETED -> listener.onPlayRequested(item)
            }
        }
        holder.options.setOnClickListener { listener.onOptionsRequested(item) }
    }

    /**
     * Compares against the string form of the enum's value.
     */
    private fun isDocument(item: ContentItem) = item.type == AppConstants.ContentType.DOCUMENT.value.toString()

    /**
     * The map's keys are discarded and its values' order does not matter, since show() sorts them.
     */
    fun updateItems(byId: HashMap<String, ContentItem>) {
        all = ArrayList(byId.values)
        show()
    }

    fun updateStatus(id: String, status: Int) {
        // Changes the item object itself, which the shown list also holds. An id that is not in
        // the set is ignored without a redraw.
        all.firstOrNull { it.id == id }?.let {
            it.downloadState = status
            show()
        }
    }

    fun applySort(type: Int) {
        sortType = type
        show()
    }

    private fun show() {
        // An empty query keeps every item; otherwise it matches any title containing the query,
        // ignoring case.
        val filtered = all.filter { query.isEmpty() || it.title.contains(query, ignoreCase = true) }
        items = ArrayList(
            when (sortType) {
                1 -> filtered.sortedBy { it.downloadedAt }
                2 -> filtered.sortedBy { it.title.lowercase() }
                3 -> filtered.sortedByDescending { it.title.lowercase() }
                else -> filtered.sortedByDescending { it.downloadedAt }
            }
        )
        // Redraws the whole list, because filtering and sorting can move any row.
        notifyDataSetChanged()
        listener.onEmptyStateChanged(items.size)
    }

    override fun getFilter(): Filter = object : Filter() {
        // Only trims the query here; the matching itself is done in show() once the results are
        // published.
        override fun performFiltering(constraint: CharSequence?): FilterResults =
            FilterResults().apply { values = constraint?.toString()?.trim().orEmpty() }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Missing results give an empty query, which shows every item.
            query = results?.values as? String ?: ""
            show()
        }
    }
}
