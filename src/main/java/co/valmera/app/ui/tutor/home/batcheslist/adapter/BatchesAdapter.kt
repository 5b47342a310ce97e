/*
 * Shows one row per batch from the list it was given, and reports taps to the listener.
 * updateBatches clears and appends to that same ArrayList, so the caller's list changes along with
 * the rows. Each refresh redraws every row.
 */
package co.valmera.app.ui.tutor.home.batcheslist.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.batchV2.BatchesListingModel

/** The rows of a tutor's batch listing: name, subject and student count; a tap opens the batch. */
class BatchesAdapter(
    private val batches: ArrayList<BatchesListingModel.BatchNew>,
    private val listener: BatchClickListener
) : RecyclerView.Adapter<BatchesAdapter.BatchHolder>() {

    /** Told which batch was tapped. */
    interface BatchClickListener {
        /**
         * Receives the batch that was bound to the tapped row.
         */
        fun onBatchClicked(batch: BatchesListingModel.BatchNew)
    }

    /** A refresh replaces the rows; otherwise the page is added after them. */
    fun updateBatches(newBatches: List<BatchesListingModel.BatchNew>?, isRefresh: Boolean) {
        // A null page still clears the rows on a refresh but adds nothing.
        if (isRefresh) batches.clear()
        batches.addAll(newBatches.orEmpty())
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = batches.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchHolder =
        BatchHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_batch_listing, parent, false))

    override fun onBindViewHolder(holder: BatchHolder, position: Int) {
        val batch = batches[position]
        val resources = holder.itemView.resources
        holder.name.text = batch.batchName
        holder.subject.text = batch.subject
        // With no subject the view is hidden, so the row leaves no blank line.
        holder.subject.visibility = if (batch.subject.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The count both picks the plural form and fills it in, so 1 gives the singular text and
        // 12 gives the plural one.
        holder.students.text = resources.getQuantityString(R.plurals.batch_listing_students, batch.studentCount, batch.studentCount)
        // A recycled holder gets a new listener on every bind, so a tap reports the batch it
        // currently shows.
        holder.itemView.setOnClickListener { listener.onBatchClicked(batch) }
    }

    /** The views of one row. */
    class BatchHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_batch_listing_name)
        val subject: TextView = view.findViewById(R.id.tv_batch_listing_subject)
        val students: TextView = view.findViewById(R.id.tv_batch_listing_students)
    }
}
