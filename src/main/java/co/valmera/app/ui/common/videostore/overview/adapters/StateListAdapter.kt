/*
 * Shows the states as radio buttons and remembers the chosen one itself. A tap makes that state
 * the chosen one, redraws every row so only it stays checked, and then calls the listener's three
 * methods in order. Each method has an empty default, so a screen overrides only the ones it uses.
 */
package co.valmera.app.ui.common.videostore.overview.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The states a buyer picks from, the chosen one checked; a tap tells the listener. */
class StateListAdapter(
    private val states: ArrayList<GetOverviewModel.States>,
    private val allStates: ArrayList<GetOverviewModel.States>,
    private var selected: GetOverviewModel.States,
    private val listener: StateSelectListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Screens name the tap differently; each is told of it. */
    interface StateSelectListener {
        fun onStateSelected(countryResponse: GetOverviewModel.States) {}
        fun onStateClicked(countryResponse: GetOverviewModel.States) {}
        fun itemClicked(countryResponse: GetOverviewModel.States) {}
    }

    /**
     * The item layout's root must be a RadioButton, because binding casts itemView to one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_state, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val state = states[position]
        (holder.itemView as RadioButton).apply {
            text = state.name
            // A state with a null key is never checked, even when the chosen state's key is null
            // too.
            isChecked = state.key != null && state.key == selected.key
            setOnClickListener {
                selected = state
                notifyDataSetChanged()
                listener.onStateSelected(state)
                listener.onStateClicked(state)
                listener.itemClicked(state)
            }
        }
    }

    override fun getItemCount() = states.size
}
