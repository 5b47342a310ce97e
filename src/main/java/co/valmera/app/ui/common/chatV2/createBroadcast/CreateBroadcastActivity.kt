/*
 * Sends one text to a chosen set of chat users as a broadcast. onCreate reads the recipients and
 * an optional prefilled message from the launching intent and wires the send button. send builds a
 * JSON body of the text and the recipients' user ids and posts it through the chat API with the
 * loading indicator up. On success it returns RESULT_OK with a result extra and closes. Calls are
 * held in disposables, which onDestroy disposes.
 */
package co.valmera.app.ui.common.chatV2.createBroadcast

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.ChatApi
import co.valmera.app.ui.common.chat.chatCall
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable

/** A broadcast: one message to each of the recipients chosen, in his own chat. */
class CreateBroadcastActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_broadcast)
        val recipients = intent.getParcelableArrayListExtra<ChatUser>("PARAM_SELECTED_LIST") ?: ArrayList()
        // The label's count has its own extra and falls back to the list size: with no extra and 3
        // recipients it shows 3, but with the extra it need not match the ids sent.
        val count = intent.getIntExtra("PARAM_SELECTED_COUNT", recipients.size)
        findViewById<TextView>(R.id.tvBroadcastCount).text = getString(R.string.chat_broadcast_to, count)
        val text = findViewById<EditText>(R.id.etBroadcastMessage)
        text.setText(intent.getStringExtra("extra_message").orEmpty())
        // The text is read and trimmed at click time, so a message of only spaces counts as empty
        // in send.
        findViewById<Button>(R.id.btnBroadcastSend).setOnClickListener { send(recipients, text.text.toString().trim()) }
    }

    private fun send(recipients: List<ChatUser>, text: String) {
        // Blank text never reaches the server: the user is asked to write a message and the screen
        // stays open.
        if (text.isEmpty()) {
            showToast(getString(R.string.chat_write_message))
            return
        }
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        val body = JsonObject().apply {
            addProperty("text", text)
            // Ids are sent as strings, so user 42 becomes "42" in the array.
            add("userIds", JsonArray().apply { recipients.forEach { add(it.userId.toString()) } })
        }
        showLoading()
        disposables.chatCall(SchedulerProvider(), dataManager.api(ChatApi::class.java).broadcast(dataManager.bearer(), body), {
            hideLoading()
            showErrorMessage(it.errorMessage)
        }) {
            hideLoading()
            showToast(it.message.orEmpty())
            // The caller can recognise a sent broadcast by RESULT_OK and extra_result_intent set
            // to 1.
            setResult(Activity.RESULT_OK, Intent().putExtra("extra_result_intent", 1))
            finish()
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
