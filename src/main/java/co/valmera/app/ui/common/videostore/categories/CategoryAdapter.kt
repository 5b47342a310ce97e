/*
 * Holds all categories and the shown subset in two lists that belong to the caller and are changed
 * in place. New data from updateCategories and typed text through the Android Filter both end in
 * show, which refills the shown list and redraws. The last applied text is kept, so fresh data is
 * filtered the same way. A row tap hands its category to the listener.
 */
package co.valmera.app.ui.common.videostore.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel.Category

/**
 * The categories of the listing screen: all of them, and those whose name holds the filter text
 * (ignoring case), which are the ones shown.
 */
class CategoryAdapter(
    private val categories: ArrayList<Category>,
    private val shown: ArrayList<Category>,
    private val listener: CategoryAdapterListener
) : RecyclerView.Adapter<CategoryAdapter.Holder>(), Filterable {

    interface CategoryAdapterListener {
        fun onCategoryClicked(category: Category)
    }

    private var query = ""

    fun updateCategories(list: List<Category>) {
        categories.clear()
        categories.addAll(list)
        show(matching(query))
    }

    /**
     * The match is a case-insensitive substring test. For example, text "ma" over Math, Drama and
     * Art keeps Math and Drama, and a category with a null name matches only empty text.
     */
    private fun matching(text: String) =
        categories.filter { text.isEmpty() || it.name.orEmpty().contains(text, ignoreCase = true) }

    private fun show(list: List<Category>) {
        shown.clear()
        shown.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * performFiltering runs on a worker thread and publishResults on the main thread. So the query
     * and the shown rows change only in publishResults, and they change together.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val text = constraint?.toString()?.trim().orEmpty()
            return FilterResults().apply {
                val list = matching(text)
                values = Pair(text, list)
                count = list.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // A null result, or values of another shape, leave the rows as they are.
            val result = results?.values as? Pair<String, List<Category>> ?: return
            query = result.first
            show(result.second)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_store_category, parent, false))

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = shown[position]
        holder.name.text = category.name
        holder.itemView.setOnClickListener { listener.onCategoryClicked(category) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_category_name)
    }
}
