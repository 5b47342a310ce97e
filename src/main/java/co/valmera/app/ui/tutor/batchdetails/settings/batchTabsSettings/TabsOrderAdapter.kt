package co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings.BatchTabsBaseModel.BatchTabsModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.itemtouch.TabsItemTouchCallback
import java.util.Collections

/**
 * A batch's tabs in their order, each with a switch; rows are dragged to reorder. An offline
 * batch has no live tab to show, so that row is left out of its list's view but kept in order.
 */
class TabsOrderAdapter(private val context: Context, private val tabs: ArrayList<BatchTabsModel>) :
    RecyclerView.Adapter<TabsOrderAdapter.TabHolder>(), TabsItemTouchCallback.ItemMoveListener {

    private var batchType: String = "ONLINE"

    fun setBatchType(batchType: String) {
        this.batchType = batchType
        notifyDataSetChanged()
    }

    /** The tabs in their current order, with their switches. */
    fun getTabsList(): ArrayList<BatchTabsModel> = tabs

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TabHolder(LayoutInflater.from(context).inflate(R.layout.item_batch_tab_order, parent, false))

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        val tab = tabs[position]
        holder.name.text = tab.name ?: tab.tabType
        holder.switch.setOnCheckedChangeListener(null)
        holder.switch.isChecked = tab.isActive != 0
        // The screen compares the list with the models it loaded, so a switch replaces its model.
        holder.switch.setOnCheckedChangeListener { _, checked ->
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) tabs[at] = tabs[at].withActive(if (checked) 1 else 0)
        }
        val hidden = batchType != "ONLINE" && tab.tabType == AppConstants.BatchTab.LIVE.value
        holder.itemView.visibility = if (hidden) View.GONE else View.VISIBLE
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            height = if (hidden) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    override fun getItemCount(): Int = tabs.size

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= tabs.size || toPosition >= tabs.size) return
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) Collections.swap(tabs, i, i + 1)
        } else {
            for (i in fromPosition downTo toPosition + 1) Collections.swap(tabs, i, i - 1)
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    class TabHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_tab_name)
        val switch: SwitchCompat = view.findViewById(R.id.switch_tab_active)
    }
}
