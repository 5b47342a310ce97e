/*
 * Binds a conversation's messages to rows, with index 0 the newest, so added messages go in at 0
 * and older pages at the end. setMessages replaces the first page. appendMessages and addMessage
 * skip ids already shown. updateSentMessage swaps a pending message for the backend's copy through
 * its identifier key. Each bind decides the row's side, name, reply preview, time or sending
 * label, and background from the presenter's user id and the selection and highlight state.
 */
package co.valmera.app.ui.common.chatV2

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowPresenter
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowView
import co.valmera.app.utils.AppConstants

/**
 * A conversation's messages, newest at position 0 (the list is laid out reversed): who wrote each
 * (in groups), its text, the message it replies to, and its time and state.
 */
class ChatWindowAdapterV2(
    private val context: Context,
    private val messages: ArrayList<MessageV2>,
    conversationType: AppConstants.ConversationType,
    private val presenter: ChatWindowPresenter<ChatWindowView>
) : RecyclerView.Adapter<ChatWindowAdapterV2.MessageHolder>() {

    /**
     * Names show only when this equals the group type; setConversationType changes it and rebinds
     * all rows.
     */
    private var conversationType = conversationType.value
    /**
     * A copy, so later changes to the caller's list do not change the selection.
     */
    private var selectedIds: List<String> = ArrayList()
    /**
     * -1 means none. Setting it does not rebind, so it only shows once the row is bound again.
     */
    private var highlightPosition = -1
    private var sentByMe = false
    private var scrolledUp = false
    private var unreadCount = 0

    class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val row: LinearLayout = view.findViewById(R.id.llChatMessageRow)
        val name: TextView = view.findViewById(R.id.tvChatUserName)
        val reply: TextView = view.findViewById(R.id.tvChatReplyTo)
        val text: TextView = view.findViewById(R.id.tvChatMessage)
        val time: TextView = view.findViewById(R.id.tvChatTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_message_v2, parent, false))

    override fun getItemCount(): Int = messages.size

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = messages[position]
        // Ownership is checked on every bind against the presenter's current user id.
        val mine = message.userId == presenter.getCurrentUserId()
        holder.row.gravity = if (mine) Gravity.END else Gravity.START
        holder.name.visibility = if (!mine && conversationType == AppConstants.ConversationType.GROUP.value) View.VISIBLE else View.GONE
        holder.name.text = message.userName
        val parent = message.parentMessageDetails
        holder.reply.visibility = if (parent != null) View.VISIBLE else View.GONE
        holder.reply.text = parent?.messageText
        holder.text.text = message.messageText
        holder.time.text = when {
            // Only the user's own unsent messages show the sending label; others show their
            // formatted time, or nothing without a time.
            message.messageStatus == MessageStatus.NOT_SENT.status && mine -> context.getString(R.string.chat_sending)
            else -> message.messageTime?.let { formatTime(it) }.orEmpty()
        }
        val selected = message.messageId != null && selectedIds.contains(message.messageId)
        // A selected or highlighted row gets a tinted background. Others are reset to transparent
        // because rows are recycled.
        holder.itemView.setBackgroundColor(if (selected || position == highlightPosition) Color.parseColor("#220000FF") else Color.TRANSPARENT)
    }

    /**
     * Example: a time shaped "YYYY-MM-DDThh:mm:ss" gives "hh:mm". Shorter text, or text without
     * 'T' at index 10, is shown as it is.
     */
    private fun formatTime(time: String): String = if (time.length >= 16 && time[10] == 'T') time.substring(11, 16) else time

    fun getMessages(): List<MessageV2> = messages

    fun getMessage(position: Int): MessageV2? = messages.getOrNull(position)

    /** The first page; unreadCount of them are new. */
    fun setMessages(list: List<MessageV2>, unreadCount: Int) {
        // unreadCount replaces the earlier value; the list is cleared and refilled in place, since
        // the adapter owns this list.
        this.unreadCount = unreadCount
        messages.clear()
        messages.addAll(list)
        notifyDataSetChanged()
    }

    /** An older page, after the ones shown; a message already shown is not repeated. */
    fun appendMessages(list: List<MessageV2>) {
        // A message without an id is always added, because only ids are checked for duplicates.
        val known = messages.mapNotNull { it.messageId }.toSet()
        messages.addAll(list.filter { it.messageId == null || it.messageId !in known })
        notifyDataSetChanged()
    }

    /** A new message, at the bottom. source tells where it came from (sent, received, attachment). */
    fun addMessage(message: MessageV2, source: String) {
        // A message whose id is already shown is ignored, as happens when the socket repeats one.
        if (message.messageId != null && messages.any { it.messageId == message.messageId }) return
        messages.add(0, message)
        notifyItemInserted(0)
    }

    /** The backend's copy of a message sent here takes the place of the one shown while it went. */
    fun updateSentMessage(message: MessageV2) {
        // The identifier key links the local copy to the backend's. Both must be non-null to
        // match, and if nothing matches the message is added as received.
        val index = messages.indexOfFirst { it.messageIdentifierKey != null && it.messageIdentifierKey == message.messageIdentifierKey }
        if (index >= 0) {
            message.messageStatus = MessageStatus.SENT.status
            messages[index] = message
            notifyItemChanged(index)
        } else {
            addMessage(message, "SOURCE_MESSAGE_RECIEVED")
        }
    }

    fun removeMessages(ids: List<String>) {
        // Messages without an id are never removed.
        messages.removeAll { it.messageId != null && ids.contains(it.messageId) }
        notifyDataSetChanged()
    }

    fun clearMessages() {
        messages.clear()
        notifyDataSetChanged()
    }

    fun markSeen(messageId: String) = markAllSeen(listOf(messageId))

    fun markAllSeen(ids: List<String>) {
        messages.forEachIndexed { index, message ->
            if (message.messageId in ids) {
                message.messageStatus = MessageStatus.SEEN.status
                notifyItemChanged(index)
            }
        }
    }

    fun setSelectedMessages(ids: List<String>) {
        selectedIds = ArrayList(ids)
        notifyDataSetChanged()
    }

    fun clearSelection() = setSelectedMessages(ArrayList())

    fun setHighlightPosition(position: Int) {
        highlightPosition = position
    }

    fun setSentByMe(sentByMe: Boolean) {
        this.sentByMe = sentByMe
    }

    fun setScrolledUp(scrolledUp: Boolean) {
        this.scrolledUp = scrolledUp
    }

    fun setConversationType(type: Int) {
        conversationType = type
        notifyDataSetChanged()
    }
}
