package co.valmera.app.ui.common.test.answersheet

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment

/**
 * The answer-sheet pages added so far, numbered, each with a remove button. It shows the screen's
 * own list (submitList), so a page updated here after its upload is updated for the screen too.
 */
class AttachmentAdapter(private var items: ArrayList<Attachment>) : RecyclerView.Adapter<AttachmentAdapter.Holder>() {

    interface Listener {
        fun onRemove(attachment: Attachment)
        fun onAddClick()
    }

    private var listener: Listener? = null
    private var enabled = true

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** Whether remove answers taps (off while a permission is being asked). */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(attachments: ArrayList<Attachment>) {
        items = attachments
        notifyDataSetChanged()
    }

    fun updateItem(index: Int, attachment: Attachment) {
        if (index in items.indices) {
            items[index] = attachment
            notifyItemChanged(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_answer_sheet_page, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val attachment = items[position]
        holder.name.text = holder.itemView.context.getString(R.string.page_x_name, position + 1, attachment.fileName)
        holder.failed.visibility = if (attachment.isUploaded == 2) View.VISIBLE else View.GONE
        holder.remove.setOnClickListener { if (enabled) listener?.onRemove(attachment) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_page_name)
        val failed: TextView = view.findViewById(R.id.tv_page_failed)
        val remove: ImageView = view.findViewById(R.id.iv_remove_page)
    }
}
