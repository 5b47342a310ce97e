/*
 * Lists people to pick and tracks the selection in three maps keyed by userId. toggle, selectAll
 * and resetSelection change selectedParticipants and selectedUsers together. deselectedUsers holds
 * the exceptions while allSelected is on. isChecked reads deselectedUsers in all-selected mode and
 * selectedParticipants otherwise. The host reads and restores these maps through the getters and
 * setters and hears about counts through onSelectionChanged and onSelectAllChanged, which fire
 * only once setListener has been called.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.utils.AppConstants

/**
 * The people to pick from. With multiSelect a tap ticks or unticks one; without it a tap opens a
 * chat with him. With everyone selected (a broadcast) the unticked ones are kept as deselected.
 */
class RecipientAdapter(private val context: Context, private val multiSelect: Boolean, private val recipientType: String) :
    RecyclerView.Adapter<RecipientAdapter.Holder>() {

    interface RecipientClickListener {
        fun onSelectionChanged(selectCount: Int)
        fun onSelectAllChanged(selectAll: Boolean)
        fun onUserClicked(user: ChatUser)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvChatPersonName)
        val note: TextView = view.findViewById(R.id.tvChatPersonNote)
        val check: CheckBox = view.findViewById(R.id.cbChatPerson)
    }

    private val users = ArrayList<ChatUser>()
    private var listener: RecipientClickListener? = null
    /**
     * The people ticked outside all-selected mode; its size is the count reported to the listener.
     */
    private var selectedParticipants = HashMap<Int, ChatUser>()
    private var selectedUsers = HashMap<Int, ChatUser>()
    /**
     * Used only while allSelected is on: the people unticked out of everyone.
     */
    private var deselectedUsers = HashMap<Int, ChatUser>()
    private var allSelected = false
    private var searchMode = false

    fun setListener(listener: RecipientClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_chat_person, parent, false))

    override fun getItemCount(): Int = users.size

    /**
     * Example: with allSelected on and user 7 in deselectedUsers, user 7 shows unticked while
     * everyone else shows ticked.
     */
    private fun isChecked(user: ChatUser): Boolean =
        if (allSelected) !deselectedUsers.containsKey(user.userId) else selectedParticipants.containsKey(user.userId)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        holder.name.text = user.name
        holder.note.text = when (user.userType) {
            AppConstants.UserType.STUDENT.value -> context.getString(R.string.chat_student)
            AppConstants.UserType.PARENT.value -> context.getString(R.string.chat_parent)
            AppConstants.UserType.TUTOR.value -> context.getString(R.string.chat_tutor)
            else -> ""
        }
        holder.check.visibility = if (multiSelect) View.VISIBLE else View.GONE
        holder.check.isChecked = isChecked(user)
        // The box only displays the state, so taps land on the row and go through toggle.
        holder.check.isClickable = false
        holder.itemView.setOnClickListener {
            if (multiSelect) toggle(user, position) else listener?.onUserClicked(user)
        }
    }

    private fun toggle(user: ChatUser, position: Int) {
        if (allSelected) {
            // remove returns null when the id was absent, so one call both tests and changes: a
            // user who was deselected is ticked again, and anyone else is added as deselected and
            // shows unticked.
            if (deselectedUsers.remove(user.userId) == null) deselectedUsers[user.userId] = user
        } else if (selectedParticipants.remove(user.userId) != null) {
            selectedUsers.remove(user.userId)
        } else {
            selectedParticipants[user.userId] = user
            selectedUsers[user.userId] = user
        }
        // Only the tapped row is redrawn.
        notifyItemChanged(position)
        listener?.onSelectionChanged(selectedParticipants.size)
    }

    /**
     * Marks users as ticked without redrawing rows or calling the listener.
     */
    fun addPreselectedUsers(list: List<ChatUser>) {
        list.forEach {
            selectedParticipants[it.userId] = it
            selectedUsers[it.userId] = it
        }
    }

    fun addUsers(clear: Boolean, list: List<ChatUser>) {
        if (clear) users.clear()
        users.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own map, not a copy, so the caller's changes to it show up here.
     */
    fun getSelectedParticipants(): HashMap<Int, ChatUser> = selectedParticipants

    fun setSelectedParticipants(map: HashMap<Int, ChatUser>) {
        // Stores a copy, so later changes to the caller's map do not reach the adapter; the count
        // is reported at once.
        selectedParticipants = HashMap(map)
        listener?.onSelectionChanged(selectedParticipants.size)
    }

    fun getSelectedUsers(): HashMap<Int, ChatUser> = selectedUsers

    fun setSelectedUsers(map: HashMap<Int, ChatUser>) {
        selectedUsers = HashMap(map)
    }

    fun getDeselectedUsers(): HashMap<Int, ChatUser> = deselectedUsers

    fun setDeselectedUsers(map: HashMap<Int, ChatUser>) {
        deselectedUsers = HashMap(map)
    }

    fun setAllSelected(allSelected: Boolean) {
        this.allSelected = allSelected
    }

    /** Ticks (or unticks) everyone: in search mode the people shown, else everyone there is. */
    fun selectAll(select: Boolean) {
        // In search mode only the loaded rows are ticked or unticked, one by one, and the
        // all-selected flag is left as it was.
        if (searchMode) {
            users.forEach {
                if (select) {
                    selectedParticipants[it.userId] = it
                    selectedUsers[it.userId] = it
                } else {
                    selectedParticipants.remove(it.userId)
                    selectedUsers.remove(it.userId)
                }
            }
        } else {
            // Outside search the flag covers everyone, loaded or not, and the exceptions start
            // empty. Unticking all also empties both selection maps, while ticking all leaves them
            // as they are.
            allSelected = select
            deselectedUsers.clear()
            if (!select) {
                selectedParticipants.clear()
                selectedUsers.clear()
            }
        }
        notifyDataSetChanged()
        listener?.onSelectAllChanged(select)
        listener?.onSelectionChanged(selectedParticipants.size)
    }

    fun setSearchMode(searchMode: Boolean) {
        this.searchMode = searchMode
    }

    fun isSearchMode(): Boolean = searchMode

    fun onListRefreshed() = notifyDataSetChanged()

    /**
     * Back to nothing ticked in either mode, and a count of 0 is reported.
     */
    fun resetSelection() {
        selectedParticipants.clear()
        selectedUsers.clear()
        deselectedUsers.clear()
        allSelected = false
        notifyDataSetChanged()
        listener?.onSelectionChanged(0)
    }
}
