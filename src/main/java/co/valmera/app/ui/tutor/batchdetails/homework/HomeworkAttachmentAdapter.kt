package co.valmera.app.ui.tutor.batchdetails.homework

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.HomeworkStudentPresenter
import java.io.File

/**
 * The files the tutor adds to his remarks, on the server (url) or still on the device (local
 * path), each with its name and MIME type; removable ones show a cross. The list is the screen's
 * own, so the screen notifies after changing it.
 */
class HomeworkAttachmentAdapter(
    private val context: Context,
    private val attachments: ArrayList<Attachment>,
    private val presenter: HomeworkStudentPresenter<*>,
    private val isStudent: Boolean,
    private val isRemovable: Boolean
) : RecyclerView.Adapter<HomeworkAttachmentAdapter.Holder>() {

    private var onRemove: ((Attachment?) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_attachment_name)
        val type: TextView = view.findViewById(R.id.tv_attachment_type)
        val remove: ImageView = view.findViewById(R.id.iv_remove_attachment)
    }

    fun setOnRemoveListener(listener: (Attachment?) -> Unit) {
        onRemove = listener
    }

    /** Puts the uploaded file (its url, its upload state) in the place of the local one. */
    fun updateAttachment(position: Int, attachment: Attachment) {
        attachments[position] = attachment
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = attachments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_homework_attachment, parent, false))

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val attachment = attachments[position]
        val path = attachment.url.ifEmpty { attachment.localPath }
        holder.name.text = attachment.fileName?.takeIf { it.isNotEmpty() } ?: File(path).name
        holder.type.text = presenter.getMimeType(path)
        // A student only sees the tutor's files; the tutor removes his own.
        holder.remove.visibility = if (isRemovable && !isStudent) View.VISIBLE else View.GONE
        holder.remove.setOnClickListener { onRemove?.invoke(attachments.getOrNull(holder.bindingAdapterPosition)) }
    }
}
