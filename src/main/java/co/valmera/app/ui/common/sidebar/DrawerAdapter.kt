/*
 * Turns the org's drawerOptions into rows that show each item's displayName. A tap hands that item
 * to whatever listener was set with setOnItemClickListener.
 */
package co.valmera.app.ui.common.sidebar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.drawer.DrawerOptionsModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** The side drawer's items, as the org's details list them; a tap hands the item to the listener. */
class DrawerAdapter(
    private val context: Context,
    organizationDetails: OrganizationDetails?
) : RecyclerView.Adapter<DrawerAdapter.ItemHolder>() {

    /** Told which drawer item was tapped. */
    interface OnItemClickListener {
        fun onItemClick(drawerOptionsModel: DrawerOptionsModel?)
    }

    /**
     * Read once, in the constructor. A null org or a null list gives an empty drawer, and changed
     * org details need a new adapter.
     */
    private val items: List<DrawerOptionsModel> = organizationDetails?.drawerOptions.orEmpty()
    /**
     * Stays null until it is set, and taps before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_drawer_option, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.displayName
        holder.itemView.setOnClickListener { listener?.onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_drawer_option)
    }
}
