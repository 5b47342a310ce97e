/*
 * Shows a poll's options as plain padded TextView rows built in code, driven by submitted lists
 * that are diffed by option index. The selectable flag switches both what a row shows and whether
 * its tap reaches onSelected.
 */
package co.valmera.app.ui.antmedia.live.poll.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.antmedia.OptionData

/**
 * A live poll's options. While selectable, a tap on an option answers with it; once results are in,
 * each row shows its label, text and share of answers, and taps do nothing.
 */
class PollOptionAdapter(private val onSelected: (OptionData) -> Unit) :
    ListAdapter<OptionData, PollOptionAdapter.OptionHolder>(DIFF) {

    private var selectable = true

    /**
     * Does not redraw: rows already bound keep their text until they are bound again. Their taps
     * follow the new value at once, because the click check reads the field at tap time.
     */
    fun setSelectable(value: Boolean) {
        selectable = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder {
        val row = TextView(parent.context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val pad = (12 * parent.resources.displayMetrics.density).toInt()
        row.setPadding(pad, pad, pad, pad)
        return OptionHolder(row)
    }

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = getItem(position)
        val row = holder.itemView as TextView
        // With results, a row with name A, text Red and percent 42.9 reads "A Red  42%", since
        // toInt drops the fraction; a null name leaves a leading space.
        row.text = if (selectable) option.text else "${option.name ?: ""} ${option.text}  ${option.percent.toInt()}%"
        row.isSelected = option.isSelected
        row.setOnClickListener { if (selectable) onSelected(option) }
    }

    class OptionHolder(view: TextView) : RecyclerView.ViewHolder(view)

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<OptionData>() {
            // Options are matched by index. A change in any other field, such as isSelected or
            // percent, rebinds the row.
            override fun areItemsTheSame(oldItem: OptionData, newItem: OptionData) = oldItem.index == newItem.index
            override fun areContentsTheSame(oldItem: OptionData, newItem: OptionData) = oldItem == newItem
        }
    }
}
