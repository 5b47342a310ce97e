/*
 * Shows a group's participants in a RecyclerView and forwards taps to the listener: a tap on the
 * name asks for the profile, and a tap elsewhere on the row selects the participant. The backing
 * list is the one passed in. updateParticipants changes it in place, either appending a page or
 * replacing everything.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.utils.AppConstants

/** A group's participants: name, and whether admin or not allowed to reply. */
class ParticipantsAdapter(
    private val context: Context,
    private val participants: ArrayList<ChatUser>,
    private val listener: ParticipantsAdapterListener,
    private val uiType: Int,
    private val isAdmin: Boolean
) : RecyclerView.Adapter<ParticipantsAdapter.Holder>() {

    interface ParticipantsAdapterListener {
        fun onParticipantSelected(user: ChatUser)
        fun onParticipantProfileClick(chatUser: ChatUser)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvChatPersonName)
        val note: TextView = view.findViewById(R.id.tvChatPersonNote)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_chat_person, parent, false))

    override fun getItemCount(): Int = participants.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = participants[position]
        holder.name.text = user.name
        val permissions = user.permissions
        // Admin wins over reply limits: an admin whose canReply is NO still shows as admin, and
        // missing permissions show an empty note.
        holder.note.text = when {
            permissions?.isAdmin == AppConstants.YesNo.YES.value -> context.getString(R.string.chat_admin)
            permissions?.canReply == AppConstants.YesNo.NO.value -> context.getString(R.string.chat_cannot_reply)
            else -> ""
        }
        // Because the name has its own click listener, a tap on it opens the profile and does not
        // reach the row's select listener.
        holder.name.setOnClickListener { listener.onParticipantProfileClick(user) }
        holder.itemView.setOnClickListener { listener.onParticipantSelected(user) }
    }

    /** A page of participants, after the ones shown, or instead of them. */
    fun updateParticipants(list: List<ChatUser>, clearPrevious: Boolean) {
        // Clearing empties the caller's own list too, since it is the same ArrayList.
        if (clearPrevious) participants.clear()
        participants.addAll(list)
        // Redraws the whole list, since rows may have been removed as well as added.
        notifyDataSetChanged()
    }
}
