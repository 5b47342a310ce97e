package co.valmera.app.ui.tutor.home.chatslist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.shared.batch.list.HomeListFragment
import co.valmera.app.ui.shared.batch.list.HomeRow
import co.valmera.app.ui.tutor.home.HomeActivity

/**
 * The Chats tab of the homes: the signed-in user's conversations, newest first, each with whom it
 * is and its last message; a tap opens it. On the tutor's home its add button picks whom to write to.
 */
class ChatsListFragment : HomeListFragment() {

    /** What the chats tab asks of the tutor's and the parent's home. */
    interface Listener {
        /** Whether the chats tab is the page on screen. */
        fun isChatsTabSelected(): Boolean
    }

    /** What the chats tab asks of the student's home. */
    interface Callback : Listener

    private lateinit var viewModel: ChatsListViewModel
    private var host: Listener? = null

    override val emptyText: Int get() = R.string.home_lists_no_chats

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as? Listener
    }

    override fun onDetach() {
        host = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory)[ChatsListViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (host is HomeActivity) {
            view.findViewById<View>(R.id.fab_home_list).apply { visibility = View.VISIBLE }.setOnClickListener { onChatFabClick() }
        }
        viewModel.chatsLiveData.observe(viewLifecycleOwner) { resource ->
            render(resource) { chats ->
                chats.map {
                    HomeRow(title = it.name.orEmpty(), subtitle = it.lastMessage ?: getString(R.string.home_lists_no_messages)) {
                        startActivity(Intent(requireContext(), ChatWindowActivity::class.java).putExtra("PARAM_CONVERSATION_ID", it.id))
                    }
                }
            }
        }
    }

    override fun loadData() {
        if (!::viewModel.isInitialized) return
        viewModel.fetchChats()
        super.loadData()
    }

    /** The tutor's or parent's home moved to this tab: loads, or fetches again. */
    fun onTabSelected() {
        if (isDataLoaded()) viewModel.fetchChats() else loadData()
    }

    /** Same as onTabSelected, for the student's home. */
    fun onChatsTabSelected() = onTabSelected()

    /** Fetches again, once shown, while this tab is the page on screen. */
    fun refreshChats() {
        if (isDataLoaded() && host?.isChatsTabSelected() == true) viewModel.fetchChats()
    }

    /** Back to the newest conversation. */
    fun resetView() = scrollToTop()

    /** The add button on the tutor's home: a new chat, a new group or a broadcast. */
    fun onChatFabClick() {
        val types = arrayOf(START_A_CONVERSATION, START_GROUP_CHAT, BROADCAST)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_lists_new_chat)
            .setItems(arrayOf(getString(R.string.select_recipient), getString(R.string.chat_new_group), getString(R.string.select_recipients))) { _, which ->
                selectRecipients(types[which])
            }
            .setNegativeButton(R.string.home_lists_cancel, null)
            .show()
    }

    /** The parent's home's add button: start a chat. */
    fun onFabClicked() = selectRecipients(START_A_CONVERSATION)

    private fun selectRecipients(type: String) {
        startActivity(Intent(requireContext(), SelectRecipientActivity::class.java).putExtra("extra_type", type))
    }

    /** Opens the org's course catalog. */
    fun openMyCatalog() = openCatalog()

    companion object {
        private const val START_A_CONVERSATION = "start_a_conversation"
        private const val START_GROUP_CHAT = "start_group_chat"
        private const val BROADCAST = "broadcast"

        /**
         * message: the new message whose notification opened the tab; its conversation, being the
         * latest, heads the list.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(message: DbMessage?) = ChatsListFragment()
    }
}
