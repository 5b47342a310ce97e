/*
 * Shows the class chat from LiveSessionManager and, for a tutor, the people in the class, both
 * rebuilt by refresh from fresh copies of the manager's messages and participants. refresh runs
 * once at creation, after each sent message or people-row tap, and whenever the manager's event
 * bus delivers a chat, private message, hand raise, student list or connection event on the main
 * thread. The bus subscription lives from onCreate until onDestroy. The intent's "userId" marks
 * which messages are the user's own, and "isTutor" decides whether the people list is visible.
 */
package co.valmera.app.ui.live.ui.message

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.live.LiveSessionManager
import co.valmera.app.ui.live.events.ChatMessageEvent
import co.valmera.app.ui.live.events.PrivateMessageEvent
import co.valmera.app.ui.live.events.HandRaiseRequestEvent
import co.valmera.app.ui.live.events.ParticipantConnectedEvent
import co.valmera.app.ui.live.events.StudentListUpdatedEvent
import co.valmera.app.ui.live.model.Participant
import co.valmera.app.ui.live.model.ChatMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The live class's chat, opened from the room: the class's messages so far and new ones as they come,
 * and a box to write to the class. A tutor also sees who is in the class: a tap on a raised hand brings
 * that student on stage, a tap on a student on stage takes the student off. Back returns to the room
 * (RESULT_OK).
 */
class MessageActivity : BaseActivity() {

    private val adapter = MessagesAdapter()
    private val people = PeopleAdapter()
    private var subscription: Disposable? = null
    /**
     * Stays -1 when the intent has no "userId"; it is compared as text with each message's userId
     * to find the user's own messages.
     */
    private var userId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_message)
        userId = intent.getIntExtra("userId", -1)
        findViewById<TextView>(R.id.tvChatTitle).text = getString(R.string.live_chat_title)
        val list = findViewById<RecyclerView>(R.id.rvMessages)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        val tutor = intent.getBooleanExtra("isTutor", false)
        findViewById<RecyclerView>(R.id.rvPeople).apply {
            layoutManager = LinearLayoutManager(this@MessageActivity)
            adapter = people
            // The people adapter is still filled on every refresh; a non-tutor just never sees the
            // list.
            visibility = if (tutor) android.view.View.VISIBLE else android.view.View.GONE
        }
        // Runs before the subscription so the lists show what the manager already holds, not only
        // what arrives later.
        refresh()
        // Any other event type on the bus is ignored; observeOn puts each refresh on the main
        // thread, where the views must be touched.
        subscription = LiveSessionManager.getInstance().getEventBus().toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                if (event is ChatMessageEvent || event is PrivateMessageEvent || event is HandRaiseRequestEvent ||
                    event is StudentListUpdatedEvent || event is ParticipantConnectedEvent) refresh()
            }
        findViewById<ImageView>(R.id.ivBackChat).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.ivSend).setOnClickListener { send() }
    }

    /** A blank line, a closed chat, or a chat the tutor stopped sends nothing and says why. */
    private fun send() {
        val box = findViewById<EditText>(R.id.etMessage)
        val text = box.text.toString()
        val manager = LiveSessionManager.getInstance()
        // The checks run in order, so a blank line is refused before the chat state is asked; a
        // tutor skips the chat-enabled check and can write while the chat is off for students.
        when {
            text.isBlank() -> showToast(getString(R.string.live_chat_empty_message))
            !manager.isTutor() && !manager.getChatState().isChatEnabled() -> showToast(getString(R.string.live_chat_disabled))
            // A false return is read as not connected, and the typed text stays in the box for
            // another try.
            !manager.sendChatMessage(text) -> showToast(getString(R.string.live_chat_not_connected))
            else -> {
                box.setText("")
                refresh()
            }
        }
    }

    private fun refresh() {
        // toList takes a copy, so later changes in the manager reach the list only through the
        // next refresh.
        adapter.messages = LiveSessionManager.getInstance().getMessages().toList()
        adapter.notifyDataSetChanged()
        people.people = LiveSessionManager.getInstance().getParticipants().toList()
        people.notifyDataSetChanged()
        // The empty-chat note follows the messages alone; an empty people list does not show it.
        findViewById<TextView>(R.id.tvNoMessages).visibility =
            if (adapter.messages.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // Disposed before super so no bus event can reach refresh once the activity is being
        // destroyed.
        subscription?.dispose()
        super.onDestroy()
    }

    /** One row per person in the class: the name, with a raised hand or on stage; a tap answers or takes off. */
    private inner class PeopleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var people: List<Participant> = emptyList()

        /**
         * Borrows the messages adapter's row factory, so both lists use the same padded,
         * full-width TextView rows.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            adapter.onCreateViewHolder(parent, viewType)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val person = people[position]
            val manager = LiveSessionManager.getInstance()
            // Falls back to the raw userId when the manager's student map has no entry for it.
            val name = manager.getStudentMap()[person.userId]?.name ?: person.userId
            val row = holder.itemView as TextView
            // A raised hand wins over being on stage, so a student on stage with a hand up shows
            // as a raised hand and a tap answers the hand.
            row.text = when {
                person.handRaised -> getString(R.string.live_hand_raised, name)
                manager.isOnStage(person.userId) -> getString(R.string.live_on_stage, name)
                else -> name
            }
            row.setOnClickListener {
                // A person without a userId gets no action and no refresh; for anyone with no hand
                // up and not on stage, the tap only refreshes.
                val uid = person.userId ?: return@setOnClickListener
                if (person.handRaised) manager.answerHandRaise(uid, true)
                else if (manager.isOnStage(uid)) manager.removeFromStage(uid)
                refresh()
            }
        }

        override fun getItemCount(): Int = people.size
    }

    /** One row per message: "Name: text" (own messages as "You"). */
    private inner class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var messages: List<ChatMessage> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = TextView(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // 8 dp in pixels: at density 2.0 this gives 16 px on each side.
            val pad = (8 * parent.resources.displayMetrics.density).toInt()
            row.setPadding(pad, pad, pad, pad)
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = messages[position]
            // Own messages read as the "You" string; other senders show by name, or by userId when
            // the name is null.
            val who = if (message.userId == userId.toString()) getString(R.string.live_chat_you) else message.name ?: message.userId
            (holder.itemView as TextView).text = "$who: ${message.text}"
        }

        override fun getItemCount(): Int = messages.size
    }
}
