/*
 * Holds the open conversation, its participant and the paging flags, and asks the backend for
 * everything the chat screen shows. Each request goes through run, which gives it to chatCall with
 * the shared CompositeDisposable. On failure, run resets loading and the spinners before any
 * custom error handler. onAttach must come first for results to reach a screen. onDetach clears
 * the disposables and drops the view, and every callback reaches the view through a safe call.
 * Paging runs from fetchMessages into loadPage, or through the chained pages of
 * fetchMessagesAround. Settings changes write mute and reply state back into the cached
 * conversation.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.net.Uri
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.ParentMessageDetails
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.chat.ChatApi
import co.valmera.app.ui.common.chat.chatCall
import co.valmera.app.ui.common.chat.chatUser
import co.valmera.app.ui.common.utils.download.DownloadCallback
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import javax.inject.Inject

/**
 * A conversation: finds or creates it, pages its messages, and changes its settings (mute,
 * replies, clear, delete, leave). Messages are sent over the socket by the screen.
 */
class ChatWindowPresenter<V : ChatWindowView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {

    /**
     * Null before onAttach and after onDetach; a result that arrives then is dropped, because each
     * view call is a safe call.
     */
    private var view: V? = null
    /**
     * Read by isGroupChat. After a successful mute or replies change, updateConversationSetting
     * writes the new value into it.
     */
    private var conversation: Conversation? = null
    /**
     * createConversation takes the other member's id from here; with no participant it fails at
     * once with onChatSetupFailed.
     */
    private var participant: DbParticipant? = null
    private var chatUsers: List<ChatUser> = ArrayList()
    /**
     * True from the start of a fetch until a page is delivered or any request fails.
     */
    private var loading = false
    /**
     * Starts true so the first scroll may ask for more. Each page then replaces it, and a missing
     * page or flag counts as false.
     */
    private var hasMore = true
    /**
     * Maps a message id to the device path of its attachment. downloadFile searches its values by
     * file name.
     */
    private val localPaths = HashMap<String, String>()

    fun onAttach(view: V) {
        this.view = view
    }

    /**
     * Clearing first stops pending requests before the view goes, so none of them calls into a
     * detached screen.
     */
    fun onDetach() {
        compositeDisposable.clear()
        view = null
    }

    private fun api(): ChatApi = dataManager.api(ChatApi::class.java)

    /**
     * Example: a failed settings call with no onError resets loading, hides both spinners and
     * shows the error message. Passing onError replaces only that last message step.
     */
    private fun <T : Any> run(call: Single<T>, onError: ((RetrofitException) -> Unit)? = null, onSuccess: (T) -> Unit) {
        compositeDisposable.chatCall(schedulerProvider, call, {
            loading = false
            view?.hideLoading()
            view?.stopRefreshing()
            // A custom handler takes over the error message, so it must show one itself if it
            // wants to, as fetchMessages does.
            if (onError != null) onError(it) else view?.showErrorMessage(it.errorMessage)
        }, onSuccess)
    }

    fun getConversation(): Conversation? = conversation

    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    fun getParticipant(): DbParticipant? = participant

    fun setParticipant(participant: DbParticipant?) {
        this.participant = participant
    }

    fun setChatUsers(users: List<ChatUser>) {
        chatUsers = users
    }

    fun getCurrentUser(): UserBaseModel = dataManager.chatUser()

    fun getCurrentUserId(): Int = dataManager.userIdValue

    fun isTutor(): Boolean = dataManager.userTypeValue == AppConstants.UserType.TUTOR.value

    fun isGroupChat(): Boolean = conversation?.conversationType == AppConstants.ConversationType.GROUP.value

    fun isLoading(): Boolean = loading

    fun hasMoreMessages(): Boolean = hasMore

    fun getSocketToken(): String? = dataManager.authToken

    /** Null: the socket asks the backend for its address. */
    fun getSocketUrl(): String? = null

    fun buildPermissionArray(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun getRequiredPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /**
     * Example: "/files/notes.pdf" gives "notes.pdf". With no path segment it returns the input as
     * given, and a null input becomes an empty string.
     */
    fun getFileNameFromUrl(url: String?): String = Uri.parse(url.orEmpty()).lastPathSegment ?: url.orEmpty()

    fun saveLocalAttachmentPath(messageId: String?, path: String?) {
        // Null ids or paths are ignored; a second path for the same id replaces the first.
        if (messageId != null && path != null) localPaths[messageId] = path
    }

    /** Loads the conversation (first time), then a page of messages older than beforeId. */
    fun fetchMessages(isFirstTime: Boolean, conversationId: String?, beforeId: String?) {
        // A null id returns before loading is set, so the flags stay as they were.
        if (conversationId == null) return
        loading = true
        // The first page is only requested after the conversation itself loads. If that fails, the
        // screen gets onConversationUnavailable and no messages.
        if (isFirstTime) {
            view?.startRefreshing()
            run(api().conversation(dataManager.bearer(), conversationId), {
                view?.showErrorMessage(it.errorMessage)
                view?.onConversationUnavailable()
            }) {
                view?.onConversationLoaded(it.data)
                // Participants load alongside the first page. A failure here falls back to run's
                // default error message; a missing list arrives as an empty one.
                run(api().participants(dataManager.bearer(), conversationId, null, 1)) { people -> view?.onParticipantsLoaded(people.data?.list ?: ArrayList()) }
                loadPage(true, conversationId, null)
            }
        } else {
            // Later pages skip the conversation and participants and only ask for messages older
            // than beforeId.
            loadPage(false, conversationId, beforeId)
        }
    }

    private fun loadPage(isFirstTime: Boolean, conversationId: String, beforeId: String?) {
        run(api().messages(dataManager.bearer(), conversationId, beforeId)) {
            loading = false
            view?.stopRefreshing()
            val page = it.data
            // Only an explicit true keeps paging on; a page with no data delivers an empty list
            // and stops further loads.
            hasMore = page?.hasMore == true
            view?.onMessagesLoaded(isFirstTime, page?.messages ?: ArrayList())
        }
    }

    /** The messages from replyId back: the page that holds it is loaded after the ones shown. */
    fun fetchMessagesAround(isFirstTime: Boolean, conversationId: String?, replyId: String?, messageIdentifierKey: String?) {
        // Both ids are needed, or nothing is requested and loading is untouched.
        if (conversationId == null || replyId == null) return
        loading = true
        // Starts again from the newest page, not from what is shown, and delivers the whole run of
        // pages in one onMessagesLoaded.
        run(api().messages(dataManager.bearer(), conversationId, null)) { first ->
            val all = ArrayList(first.data?.messages.orEmpty())
            // Checks only the page just fetched. If the reply is absent and more exist, it asks
            // for messages older than that page's last, which is its oldest, and recurses.
            // Example: the reply is on the third page, so three requests run and all three pages
            // are delivered together.
            fun more(page: ArrayList<MessageV2>, hasMorePages: Boolean) {
                // It also stops when the backend has no more pages, even if replyId never turned
                // up, so the screen still gets every message found.
                if (page.any { it.messageId == replyId } || !hasMorePages) {
                    loading = false
                    hasMore = hasMorePages
                    view?.onMessagesLoaded(isFirstTime, all)
                } else {
                    run(api().messages(dataManager.bearer(), conversationId, page.lastOrNull()?.messageId)) {
                        val next = it.data?.messages ?: ArrayList()
                        all.addAll(next)
                        more(next, it.data?.hasMore == true)
                    }
                }
            }
            more(all, first.data?.hasMore == true)
        }
    }

    fun refreshConversation(conversationId: String?) {
        if (conversationId == null) return
        // Unlike fetchMessages, this leaves loading and the spinners alone and only refreshes the
        // conversation's details.
        run(api().conversation(dataManager.bearer(), conversationId)) {
            view?.onConversationLoaded(it.data)
            view?.onConversationSynced()
        }
    }

    /** The one-to-one conversation with userId, or onNoConversationFound when there is none yet. */
    fun findConversationWithUser(userId: Int) {
        view?.startRefreshing()
        run(api().conversationWith(dataManager.bearer(), userId), {
            view?.stopRefreshing()
            // A 404 means no conversation exists yet; the screen may then create one. Any other
            // status shows the error.
            if (it.statusCode == 404) view?.onNoConversationFound() else view?.showErrorMessage(it.errorMessage)
        }) {
            view?.onConversationLoaded(it.data)
            // The first page loads only when the returned conversation has an id.
            it.data?.conversationId?.let { id -> loadPage(true, id, null) }
        }
    }

    /** Starts the conversation with the participant, text (or message, an attachment) its first message. */
    fun createConversation(text: String?, attachmentUrl: String?, message: MessageV2?, source: Int, sourceId: Int) {
        // -1 stands for "no participant" both here and for a participant without a user id.
        val userId = participant?.userId ?: -1
        if (userId == -1) {
            view?.onChatSetupFailed()
            return
        }
        // One member, sent as a string id. The text falls back to the pending message's text.
        // source and sourceId are left out when they are -1.
        val body = JsonObject().apply {
            add("memberIds", JsonArray().apply { add(userId.toString()) })
            addProperty("type", AppConstants.ConversationType.ONE_2_ONE.value)
            addProperty("text", text ?: message?.messageText)
            if (source != -1) addProperty("source", source)
            if (sourceId != -1) addProperty("sourceId", sourceId)
        }
        run(api().createConversation(dataManager.bearer(), body), {
            view?.showErrorMessage(it.errorMessage)
            view?.onChatSetupFailed()
        }) {
            // A success without data stops here, and the screen gets neither onChatInitiated nor
            // onChatSetupFailed.
            val created = it.data ?: return@run
            view?.onChatInitiated()
            view?.onConversationLoaded(created)
            if (message != null) {
                // The pending attachment message needs the new id before the screen sends it into
                // the conversation.
                message.conversationId = created.conversationId
                view?.onConversationCreated(message)
            }
            created.conversationId?.let { id -> loadPage(true, id, null) }
        }
    }

    fun markConversationRead(conversationId: String?) {
        // The backend counts nothing unread for the conversation open on screen.
    }

    /** action 1 deletes the conversation, 3 clears it, 4 mutes (value 1) or unmutes, 5 turns replies off (1) or on. */
    fun updateConversationSetting(conversationId: String?, value: Int, action: Int) {
        val body = JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("action", action)
            addProperty("value", value)
        }
        run(api().settings(dataManager.bearer(), body)) {
            // Only mute and replies are cached on the conversation; deletes and clears are just
            // reported. Example: toggleMute(id, 1) sets isMute to 1 and calls onActionResult(4,
            // 1).
            when (action) {
                4 -> conversation?.permissions?.isMute = value
                5 -> conversation?.turnOffReplyStatus = value
            }
            view?.onActionResult(action, value)
        }
    }

    fun toggleMute(conversationId: String?, value: Int) = updateConversationSetting(conversationId, value, 4)

    fun deleteMessages(conversationId: String?, messageIds: List<String>) {
        val body = JsonObject().apply {
            addProperty("conversationId", conversationId)
            add("messageIds", JsonArray().apply { messageIds.forEach { add(it) } })
        }
        // Reported as action 2 with value 1, the code the view gives for deleted messages.
        run(api().deleteMessages(dataManager.bearer(), body)) { view?.onActionResult(2, 1) }
    }

    fun leaveGroup(conversationId: String?) {
        run(api().leave(dataManager.bearer(), JsonObject().apply { addProperty("conversationId", conversationId) })) {
            view?.onGroupLeft()
        }
    }

    fun fetchReportReasons() {
        // A missing list of reasons still opens the sheet, empty.
        run(api().reportReasons(dataManager.bearer())) { view?.showReportSheet(ReportChatModel(it.data.orEmpty())) }
    }

    fun submitAbusiveChatReport(report: ReportAbusiveChat) {
        run(api().report(dataManager.bearer(), report)) { view?.onActionResponse(it) }
    }

    /**
     * A file to send: it goes as a message of type 2 (a voice note when requestCode is 1221) with
     * caption as its text, replying to parent when isReplying.
     */
    fun uploadAttachment(file: File, requestCode: Int, caption: String?, isReplying: Boolean, parent: ParentMessageDetails?) {
        // The sender fields come from the current user, so the adapter compares its id and lays
        // the message out as the user's own.
        val me = getCurrentUser()
        val message = MessageV2().apply {
            messageType = 2
            // Otherwise the file's extension is used, without the dot: "notes.pdf" gives "pdf".
            messageAttachmentType = if (requestCode == 1221) "audio" else file.extension
            messageAttachmentLocalPath = file.path
            // An empty or null caption falls back to the file name, so the message always has
            // text.
            messageText = if (caption.isNullOrEmpty()) file.name else caption
            // NOT_SENT makes the adapter show the sending label until updateSentMessage replaces
            // this copy.
            messageStatus = MessageStatus.NOT_SENT.status
            messageTime = view?.getCurrentTimestamp()
            userId = me.id
            userName = me.name
            userImageUrl = me.imageUrl
            if (isReplying) parentMessageDetails = parent
        }
        // Nothing is uploaded here; the screen takes the message from this call and sends it.
        view?.sendAttachmentMessage(message)
    }

    /** A file of a message: one on the device is opened as it is; others cannot be fetched here. */
    fun downloadFile(url: String?, callback: DownloadCallback) {
        val uri = Uri.parse(url.orEmpty())
        // A file URI gives its own path. Any other URI is matched by file name against the saved
        // attachment paths: a URL ending in "a.jpg" matches a saved "/storage/x/a.jpg".
        val path = if (uri.scheme == "file") uri.path else localPaths.values.firstOrNull { File(it).name == uri.lastPathSegment }
        // The callback gets the path only when the file still exists on the device; otherwise it
        // gets the error with the URL, empty when null.
        if (path != null && File(path).exists()) callback.onDownloadComplete(path) else callback.onDownloadError(url.orEmpty())
    }
}
