/*
 * Shows sub-category chips from a list the caller passes in, which setCategories refills in place.
 * Selection lives in selectedIds as the ids' string form, so it survives setCategories and
 * rebinding, and each bind marks the chip from that set. A tap flips the id in the set before the
 * listener hears of it; the chip's look changes only on its next bind.
 */
package co.valmera.app.ui.common.store.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse

/** The course listing's sub-category chips; a tap toggles the chip's id in selectedIds. */
class CategoryAdapter(private val categories: ArrayList<CategoryResponse>) :
    RecyclerView.Adapter<CategoryAdapter.Holder>() {

    interface SubCategoryClickListener {
        fun onSubCategoryClick(subCategory: CategoryResponse)
    }

    val selectedIds = HashSet<String>()
    private var listener: SubCategoryClickListener? = null

    fun setSubCategoryClickListener(listener: SubCategoryClickListener) {
        this.listener = listener
    }

    fun setCategories(list: List<CategoryResponse>) {
        categories.clear()
        categories.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_store_sub_category, parent, false))

    override fun getItemCount() = categories.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = categories[position]
        holder.name.text = category.name
        holder.name.isSelected = selectedIds.contains(category.id.toString())
        holder.itemView.setOnClickListener {
            val id = category.id.toString()
            // remove returns false when the id was absent, so one call unselects or else selects:
            // a first tap on id 5 adds "5", a second removes it.
            if (!selectedIds.remove(id)) selectedIds.add(id)
            listener?.onSubCategoryClick(category)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_sub_category)
    }
}
