/*
 * Runs the chat panel inside the live session screen. The message list is rebuilt from
 * SessionHolder whenever its unread count changes, and the send button posts the typed text
 * through the room SDK that SessionHolder holds. The host must be a LiveSessionActivity, which
 * supplies the DataManager, the sender's name and whether the session is a tutor's. A sent message
 * appears in the list only after the SDK reports success.
 */
package co.valmera.app.ui.antmedia.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.live.chat.ChatMessageType
import co.valmera.app.utils.DateUtils
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage

/**
 * The live session's chat panel: the room's messages (kept by SessionHolder), and a field whose
 * text goes to the room as a CHAT broadcast (the JSON the room screen reads: the text and its
 * sender) and joins the list once sent.
 */
class LiveChatFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_live_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed.
        // LiveData hands it the current value when a new view starts, so the list shows at once.
        view.findViewById<Button>(R.id.btnLiveChatSend)?.setOnClickListener { send() }
        // Every new message changes the unread count; the list is redrawn and, while the chat is
        // on screen, the messages count as read.
        SessionHolder.getChatCount().observe(viewLifecycleOwner) { unread ->
            showMessages()
            // The count is cleared only while the fragment is visible; messages that arrive while
            // it is hidden stay unread.
            if (unread != null && unread > 0 && isVisible) {
                SessionHolder.resetUnreadCount()
            }
        }
    }

    private fun send() {
        val root = view ?: return
        val input = root.findViewById<EditText>(R.id.etLiveChatMessage) ?: return
        val text = input.text.toString().trim()
        // Blank or whitespace-only input sends nothing, and a host that is not a
        // LiveSessionActivity ignores the tap.
        if (text.isEmpty()) return
        val activity = activity as? LiveSessionActivity ?: return
        val dataManager = activity.getDataManager()
        val name = activity.getParticipantName()
        val user = mapOf("id" to dataManager.userId, "name" to name, "imageUrl" to dataManager.userImageUrl)
        // The body is JSON of the form {message, user: {id, name, imageUrl}}, with the text
        // trimmed.
        val body = Gson().toJson(mapOf("message" to text, "user" to user))
        val sdk = SessionHolder.getHmsSdk()
        // With no SDK in SessionHolder, nothing is sent and the typed text stays in the field.
        if (sdk == null) {
            Toast.makeText(activity, R.string.live_chat_not_sent, Toast.LENGTH_SHORT).show()
            return
        }
        sdk.sendBroadcastMessage(body, "CHAT", object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {
                // Both callbacks switch to the main thread before touching the input field or
                // showing a toast.
                activity.runOnUiThread {
                    input.setText("")
                    // Only sent text is added, as an outgoing message stamped with the device's
                    // current time; a failed send leaves the text in the field to try again.
                    SessionHolder.addMessage(
                        Messages(
                            name, text, DateUtils.formatTime(System.currentTimeMillis(), DateUtils.TIME_FORMAT),
                            ChatMessageType.OUTGOING_MESSAGE.ordinal, dataManager.userId, false,
                            dataManager.userImageUrl, activity.isTutorSession()
                        )
                    )
                }
            }

            override fun onError(error: HMSException) {
                activity.runOnUiThread {
                    Toast.makeText(activity, R.string.live_chat_not_sent, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun showMessages() {
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(R.id.llLiveChatMessages) ?: return
        // Every redraw clears and recreates one TextView per message, so its cost grows with the
        // number of messages held.
        list.removeAllViews()
        SessionHolder.getMessages().forEach { message ->
            val sender = if (message.messageType == ChatMessageType.OUTGOING_MESSAGE.ordinal) {
                getString(R.string.live_chat_you)
            } else {
                message.name ?: ""
            }
            list.addView(TextView(root.context).apply {
                text = getString(R.string.live_chat_line, sender, message.message ?: "")
            })
        }
    }
}
