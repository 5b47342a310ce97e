/*
 * A ListAdapter that builds each row in code as a single padded TextView and fills it from one
 * OptionData. Submitted lists are diffed by option index, so a row rebinds only when its option's
 * contents change or options are added, removed or reordered.
 */
package co.valmera.app.ui.live.session.main.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.antmedia.OptionData

/** A finished poll's results: each option's label ("A."), text, share of answers and how many chose it. */
class PollAdapter : ListAdapter<OptionData, PollAdapter.ResultHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
        val row = TextView(parent.context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // 12dp turned into pixels: at density 2.0 the padding is 24px on every side.
        val pad = (12 * parent.resources.displayMetrics.density).toInt()
        row.setPadding(pad, pad, pad, pad)
        return ResultHolder(row)
    }

    override fun onBindViewHolder(holder: ResultHolder, position: Int) {
        val option = getItem(position)
        val row = holder.itemView as TextView
        // percent is cut, not rounded (66.7 shows as 66), and trim drops the leading space when
        // name is null.
        row.text = "${option.name ?: ""} ${option.text}  ${option.percent.toInt()}% (${option.selection})".trim()
        row.isSelected = option.isSelected
    }

    class ResultHolder(view: TextView) : RecyclerView.ViewHolder(view)

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<OptionData>() {
            override fun areItemsTheSame(oldItem: OptionData, newItem: OptionData) = oldItem.index == newItem.index
            override fun areContentsTheSame(oldItem: OptionData, newItem: OptionData) =
                oldItem == newItem && oldItem.name == newItem.name
        }
    }
}
