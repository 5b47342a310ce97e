/*
 * Shows a student's answer files and taps them through to the listener. It edits the list it was
 * given in place. getItemCount caps the rows at COLLAPSED_COUNT until setExpanded(true). For
 * example, 5 answers show 2 rows collapsed and 5 expanded. setIds only stores the ids for readers
 * of hwId and studentHwId; binding never uses them.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File

/**
 * A student's answers to a homework (batchId's homework hwId, his submission studentHwId), the
 * first two only until expanded; a tap on one goes to the listener.
 */
class AttachmentsAdapter(
    private val context: Context,
    private val answers: ArrayList<Attachment>,
    val batchId: String,
    private val listener: Listener
) : RecyclerView.Adapter<AttachmentsAdapter.Holder>() {

    interface Listener {
        fun onAttachmentClicked(attachment: Attachment)
    }

    var hwId: String? = null
        private set
    var studentHwId: String? = null
        private set
    private var expanded = false

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_attachment_name)
    }

    /**
     * Both ids stay null until this is called.
     */
    fun setIds(hwId: String, studentHwId: String) {
        this.hwId = hwId
        this.studentHwId = studentHwId
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        // The whole list is redrawn, because the row count jumps between the capped count and the
        // full size.
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(list: List<Attachment>) {
        // This replaces the contents of the list passed to the constructor, which the caller may
        // also hold.
        answers.clear()
        answers.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = if (expanded) answers.size else minOf(answers.size, COLLAPSED_COUNT)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_homework_attachment, parent, false)
        // The remove cross from the shared row layout is hidden, since answers cannot be removed
        // here.
        view.findViewById<View>(R.id.iv_remove_attachment).visibility = View.GONE
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val answer = answers[position]
        // When the name is null or empty, the last segment of the url is used instead.
        holder.name.text = answer.fileName?.takeIf { it.isNotEmpty() } ?: File(answer.url).name
        holder.itemView.setOnClickListener { listener.onAttachmentClicked(answer) }
    }

    companion object {
        const val COLLAPSED_COUNT = 2
    }
}
