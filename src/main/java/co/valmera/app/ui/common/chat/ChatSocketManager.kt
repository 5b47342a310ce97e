/*
 * Owns one OkHttp WebSocket at a time and the state around it: the token it was opened with, a
 * connecting flag, a queue of frames written before opening, and callbacks keyed by message
 * identifier. connect() opens the socket, fetching its address first when none is given. emit()
 * queues frames until onOpen flushes them in order. receive() turns incoming frames into bus
 * events or hands a message echo to its waiting callback. Socket callbacks run on OkHttp's
 * threads, so shared fields are touched under the manager's lock.
 */
package co.valmera.app.ui.common.chat

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import co.valmera.app.data.model.chatV2.events.TogglePinChatSocketEvent
import co.valmera.app.data.model.chatV2.events.TypingSocketEvent
import co.valmera.app.utils.Logger
import co.valmera.app.utils.events.TypedEventBus
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The chat's live connection: a WebSocket to the address the backend gives. Frames sent are JSON
 * {"event": ..., "data": {...}}; frames received carry their fields beside "event". What arrives
 * is posted on the socket event bus as MessageSocketEvent,
 * TypingSocketEvent or TogglePinChatSocketEvent. A message sent waits for its echo, which goes to
 * the sender's callback instead of the bus.
 */
class ChatSocketManager(private val dataManager: DataManager, private val bus: TypedEventBus<BaseSocketEvent>) {

    private val gson = Gson()
    private val client = OkHttpClient()
    private var socket: WebSocket? = null
    private var token: String? = null
    private var connecting = false
    /**
     * Holds frames emitted while no socket is open. onOpen sends them in order, and disconnect()
     * discards them; connect() also calls disconnect().
     */
    private val pending = ArrayList<String>()
    /**
     * One-shot: an entry is removed when its echo arrives.
     */
    private val callbacks = HashMap<String, MessageSocketCallback>()

    /** Connects, unless already connected for this token; without a url the backend is asked for it. */
    @Synchronized
    fun connect(token: String?, url: String?) {
        if (token == null) return
        // A repeat call with the same token while a socket is open or opening does nothing. A
        // different token tears the old socket down first.
        if ((socket != null || connecting) && token == this.token) return
        disconnect()
        this.token = token
        connecting = true
        if (url != null) {
            open(url)
        } else {
            dataManager.api(ChatApi::class.java).socket(dataManager.bearer())
                .subscribeOn(Schedulers.io())
                .subscribe({ synchronized(this) { if (connecting && socket == null && this.token == token) open(it.data?.url) } }, {
                    Logger.e("ChatSocketManager", "No socket address: ${it.message}")
                    synchronized(this) { connecting = false }
                })
        }
    }

    @Synchronized
    private fun open(url: String?) {
        if (url == null || token == null) {
            connecting = false
            return
        }
        // The token goes in the query, so a url U and token T give U?token=T.
        val request = Request.Builder().url("$url?token=$token").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Inside the listener, this refers to the listener, so the lock is taken on the
                // manager explicitly.
                synchronized(this@ChatSocketManager) {
                    connecting = false
                    pending.forEach { webSocket.send(it) }
                    pending.clear()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = receive(text)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.e("ChatSocketManager", "Socket failed: ${t.message}")
                synchronized(this@ChatSocketManager) {
                    // Only the current socket is cleared, so a late failure of a replaced socket
                    // cannot drop the new one.
                    if (socket == webSocket) socket = null
                    connecting = false
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@ChatSocketManager) { if (socket == webSocket) socket = null }
            }
        })
    }

    @Synchronized
    fun disconnect() {
        // Code 1000 is a normal closure.
        socket?.close(1000, null)
        socket = null
        connecting = false
        pending.clear()
    }

    @Synchronized
    private fun emit(event: String, data: JsonObject) {
        // For example, emitTyping("c", "u") produces
        // {"event":"typing","data":{"conversationId":"c","userName":"u"}}.
        val frame = JsonObject().apply {
            addProperty("event", event)
            add("data", data)
        }.toString()
        // While connecting, or with no socket at all, the frame waits in pending instead of being
        // sent.
        if (connecting || socket == null) pending.add(frame) else socket?.send(frame)
    }

    /** Sends a message; callback hears the stored message (or the refusal) when it comes back. */
    fun sendMessage(message: MessageV2, callback: MessageSocketCallback?) {
        val key = message.messageIdentifierKey
        // The callback is registered before emitting, so an echo cannot arrive before it is in
        // place. Without a key or a callback, the echo goes to the bus.
        if (key != null && callback != null) synchronized(this) { callbacks[key] = callback }
        emit("message", gson.toJsonTree(message).asJsonObject)
    }

    /** status is "receive" or "seen". */
    fun emitMessageStatus(conversationId: String?, messageId: String?, status: String) {
        emit("status", JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("messageId", messageId)
            addProperty("status", status)
        })
    }

    fun emitTyping(conversationId: String?, userName: String?) {
        emit("typing", JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("userName", userName)
        })
    }

    /** action is "pin" or "unpin". */
    fun togglePinMessage(details: PinnedMessageDetails, action: String, conversationId: String?, userId: Int?) {
        // userId is written onto the caller's details object before it is serialized, for both pin
        // and unpin.
        if (userId != null) details.unpinnedByUserId = userId
        emit("pin", JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("action", action)
            add("pinnedMessage", gson.toJsonTree(details))
        })
    }

    private fun receive(text: String) {
        // Runs on OkHttp's reader thread. Text that is not a JSON object is dropped without a log.
        val frame = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: RuntimeException) {
            return
        }
        // A JSON null counts as absent, so these read as Kotlin null instead of failing.
        val conversationId = frame.get("conversationId")?.takeIf { !it.isJsonNull }?.asString
        val type = frame.get("type")?.takeIf { !it.isJsonNull }?.asString
        // Frames whose event name matches none of these branches are ignored.
        when (frame.get("event")?.asString) {
            "message" -> {
                val message = gson.fromJson(frame.get("message"), MessageV2::class.java)
                val key = frame.get("messageIdentifierKey")?.takeIf { !it.isJsonNull }?.asString
                val event = MessageSocketEvent(type, conversationId, message, key, message?.messageId)
                // Removing under the lock means an echo reaches its sender's callback only once.
                // Messages with no waiting callback go to the bus.
                val callback = key?.let { synchronized(this) { callbacks.remove(it) } }
                if (callback != null) callback.onMessageEvent(event) else bus.send(event)
            }
            "status" -> bus.send(MessageSocketEvent(
                if (type == "seen") "seen" else type, conversationId, null, null,
                frame.get("messageId")?.takeIf { !it.isJsonNull }?.asString
            ))
            "typing" -> bus.send(TypingSocketEvent(conversationId, frame.get("userName")?.takeIf { !it.isJsonNull }?.asString))
            "pin" -> bus.send(TogglePinChatSocketEvent(
                type, conversationId, gson.fromJson(frame.get("pinnedMessage"), PinnedMessageDetails::class.java)
            ))
            "error" -> Logger.e("ChatSocketManager", frame.get("message")?.asString.orEmpty())
        }
    }
}
