package co.valmera.app.ui.common.filters.generic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The filter sheet of a list: each checkbox filter's options to tick; Apply hands the filters,
 * with what is ticked as their selected items, to the listener.
 */
class FilterBottomSheet : BottomSheetDialogFragment() {

    interface FilterListener {
        fun onFiltersApplied(filters: ArrayList<FilterItem>)
    }

    private var listener: FilterListener? = null
    private var filters: ArrayList<FilterItem> = arrayListOf()

    fun setListener(listener: FilterListener?) {
        this.listener = listener
    }

    fun setFilterListener(listener: FilterListener?) = setListener(listener)

    fun setFilters(filters: ArrayList<FilterItem>?) {
        this.filters = ArrayList<FilterItem>(filters ?: emptyList())
    }

    fun setAppliedFilters(filters: ArrayList<FilterItem>?) = setFilters(filters)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (filter in filters) {
            if (filter.type.equals("range", true)) continue
            column.addView(TextView(context).apply { text = filter.title })
            for (option in filter.options.orEmpty()) {
                column.addView(CheckBox(context).apply {
                    text = option.name
                    tag = option.id
                    isChecked = filter.selectedItems.containsKey(option.id)
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) filter.selectedItems[option.id] = option.name
                        else filter.selectedItems.remove(option.id)
                    }
                })
            }
        }
        column.addView(Button(context).apply {
            text = context.getString(android.R.string.ok)
            setOnClickListener {
                listener?.onFiltersApplied(ArrayList<FilterItem>(this@FilterBottomSheet.filters))
                dismiss()
            }
        })
        return ScrollView(context).apply { addView(column) }
    }
}
