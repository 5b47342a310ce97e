/*
 * setFilters copies the list and builds one working map of ticks per filter, by the same index.
 * column builds the checkboxes from both and writes them back on Apply. onActivityResult
 * overwrites one filter's ticks with AllFiltersActivity's choice and rebuilds the column.
 * setFilters must run before the view is created, or the sheet shows only the Apply button, since
 * filters starts empty.
 */
package co.valmera.app.ui.common.filters.generic

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The filter sheet of a list: each checkbox filter's options to tick; Apply hands the filters,
 * with what is ticked as their selected items, to the listener; closed without Apply, the filters
 * keep their selections. A filter of the store's types (one with an id) also links to all its
 * options (AllFiltersActivity), whose choice replaces what is ticked in it.
 */
class FilterBottomSheet : BottomSheetDialogFragment() {

    interface FilterListener {
        fun onFiltersApplied(filters: ArrayList<FilterItem>)
    }

    private var listener: FilterListener? = null
    /**
     * filters and picked must stay the same length and order; every access in column, showAll and
     * onActivityResult pairs them by position.
     */
    private var filters: ArrayList<FilterItem> = arrayListOf()
    /** What is ticked in each filter while the sheet is open; Apply writes it into the filters. */
    private var picked: List<LinkedHashMap<String, String>> = emptyList()

    fun setListener(listener: FilterListener?) {
        this.listener = listener
    }

    fun setFilterListener(listener: FilterListener?) = setListener(listener)

    fun setFilters(filters: ArrayList<FilterItem>?) {
        // Only the list is copied; the FilterItem objects are the caller's, so Apply changes the
        // caller's items' selectedItems.
        this.filters = ArrayList<FilterItem>(filters ?: emptyList())
        // Each map is a copy, so ticking a box leaves the filter untouched until Apply.
        picked = this.filters.map { LinkedHashMap(it.selectedItems) }
    }

    fun setAppliedFilters(filters: ArrayList<FilterItem>?) = setFilters(filters)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(requireContext()).apply { addView(column()) }

    private fun column(): View {
        val context = requireContext()
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for ((position, filter) in filters.withIndex()) {
            // Range filters get no checkboxes. Their picked map stays as copied, so Apply writes
            // back the same selection and leaves selectedMin and selectedMax alone.
            if (filter.type.equals("range", true)) continue
            column.addView(TextView(context).apply { text = filter.title })
            for (option in filter.options.orEmpty()) {
                column.addView(CheckBox(context).apply {
                    text = option.name
                    tag = option.id
                    // Reads picked rather than the filter, so after a return from
                    // AllFiltersActivity the boxes show the new choice.
                    isChecked = picked[position].containsKey(option.id)
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) picked[position][option.id] = option.name
                        else picked[position].remove(option.id)
                    }
                })
            }
            // Only filters with a positive id (the store's types) get the link; other lists'
            // filters carry 0.
            if (filter.id > 0) column.addView(TextView(context).apply {
                setText(R.string.store_all_filter_options)
                setOnClickListener { showAll(position, filter) }
            })
        }
        column.addView(Button(context).apply {
            text = context.getString(android.R.string.ok)
            setOnClickListener {
                // Rewrites every filter's selection from picked by position, range filters
                // included.
                for ((position, filter) in this@FilterBottomSheet.filters.withIndex()) {
                    filter.selectedItems.clear()
                    filter.selectedItems.putAll(picked[position])
                }
                // The listener gets a new list holding the same, now updated, FilterItem objects.
                listener?.onFiltersApplied(ArrayList<FilterItem>(this@FilterBottomSheet.filters))
                dismiss()
            }
        })
        return column
    }

    private fun showAll(position: Int, filter: FilterItem) {
        val chosen = HashMap<Int, NameId>()
        // Picked keys are string ids; ones that are not numbers are left out of what is sent. For
        // example, {"12":"Math","x":"Y"} sends only 12 to Math.
        for ((id, name) in picked[position]) id.toIntOrNull()?.let { chosen[it] = NameId(it, name) }
        startActivityForResult(Intent(requireContext(), AllFiltersActivity::class.java)
            .putExtra("EXTRA_TYPE_ID", filter.id).putExtra("EXTRA_TITLE", filter.title).putExtra("EXTRA_TYPE", "check")
            .putExtra("SELECTED_IDS", chosen).putExtra("POSITION", position), REQUEST_ALL_OPTIONS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests, a cancelled screen or a result without data leave the ticks as they
        // were.
        if (requestCode != REQUEST_ALL_OPTIONS || resultCode != Activity.RESULT_OK || data == null) return
        // POSITION comes back as sent by showAll; a missing or out-of-range one (-1 by default)
        // drops the result.
        val selected = picked.getOrNull(data.getIntExtra("POSITION", -1)) ?: return
        @Suppress("UNCHECKED_CAST")
        val chosen = data.getSerializableExtra("SELECTED_IDS") as? HashMap<Int, NameId> ?: return
        // The returned choice replaces this filter's ticks rather than adding to them.
        selected.clear()
        // Ids go back to strings to match option ids, and the column is then rebuilt so the boxes
        // reflect the new ticks.
        for (item in chosen.values) selected[item.id.toString()] = item.name
        (view as? ScrollView)?.apply { removeAllViews(); addView(column()) }
    }

    companion object {
        /**
         * Tells this sheet's own result apart in onActivityResult.
         */
        private const val REQUEST_ALL_OPTIONS = 4127
    }
}
