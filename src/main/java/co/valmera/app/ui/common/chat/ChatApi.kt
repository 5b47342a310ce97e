/*
 * Declares the chat's Retrofit endpoints and the small page and payload types their answers are
 * read into. Every call takes the Authorization value its caller supplies and returns a Single,
 * which sends nothing until it is subscribed. ChatSocketManager uses socket() to learn where to
 * connect. The other calls cover conversations, messages, participants, recipients, reports and
 * profiles.
 */
package co.valmera.app.ui.common.chat

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.chatV2.ReportReason
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** An answer's data, with its message. */
class ChatData<T> : BaseResponseModel() {
    /**
     * Typed by each call below, for example SocketAddress for socket() or PeoplePage for
     * participants(). It stays null when the answer carries no data.
     */
    var data: T? = null
}

/** A page of messages, newest first. */
class MessagesPage {
    var messages: ArrayList<MessageV2> = ArrayList()
    var hasMore: Boolean = false
}

/** A page of people. */
class PeoplePage {
    var list: ArrayList<ChatUser> = ArrayList()
    var totalCount: Int = 0
    var hasMore: Boolean = false
}

class SocketAddress {
    /**
     * Read by ChatSocketManager.connect, where a null url makes it stop connecting.
     */
    var url: String? = null
}

/**
 * The backend calls of the chat: conversations, their messages and participants, recipients and
 * the socket's address. Messages themselves go over the socket (ChatSocketManager).
 */
interface ChatApi {

    /**
     * Retrofit leaves out a header whose value is null, so a null auth sends the request without
     * Authorization.
     */
    @GET("v1/chat/socket")
    fun socket(@Header("Authorization") auth: String?): Single<ChatData<SocketAddress>>

    @GET("v1/chat/conversation")
    fun conversation(@Header("Authorization") auth: String?, @Query("conversationId") conversationId: String?): Single<ChatData<Conversation>>

    /**
     * userId is an Int here, while profile takes it as a String. Both become the same query text;
     * for example, 42 becomes userId=42.
     */
    @GET("v1/chat/conversation/with")
    fun conversationWith(@Header("Authorization") auth: String?, @Query("userId") userId: Int): Single<ChatData<Conversation>>

    /** Body: "memberIds", "type" (1 one-to-one, 2 group), "name" of a group, "text" its first message. */
    @POST("v1/chat/conversations")
    fun createConversation(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<ChatData<Conversation>>

    /**
     * Retrofit drops null query values such as before or search from the URL, so passing null
     * sends no such parameter at all.
     */
    @GET("v1/chat/messages")
    fun messages(@Header("Authorization") auth: String?, @Query("conversationId") conversationId: String?, @Query("before") before: String?): Single<ChatData<MessagesPage>>

    @POST("v1/chat/messages/delete")
    fun deleteMessages(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: "conversationId", "action" (1 delete, 3 clear, 4 mute, 5 replies off), "value". */
    @POST("v1/chat/conversation/settings")
    fun settings(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<ChatData<JsonObject>>

    @POST("v1/chat/conversation/leave")
    fun leave(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @POST("v1/chat/conversation/name")
    fun rename(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<ChatData<Conversation>>

    /**
     * page is a plain Int and is always sent, while search is left out when null.
     */
    @GET("v1/chat/participants")
    fun participants(@Header("Authorization") auth: String?, @Query("conversationId") conversationId: String?, @Query("search") search: String?, @Query("page") page: Int): Single<ChatData<PeoplePage>>

    @POST("v1/chat/participants/add")
    fun addParticipants(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @POST("v1/chat/participants/remove")
    fun removeParticipant(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @POST("v1/chat/participants/reply")
    fun replyPermission(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/chat/recipients")
    fun recipients(@Header("Authorization") auth: String?, @Query("conversationId") conversationId: String?, @Query("search") search: String?, @Query("page") page: Int, @Query("userTypes") userTypes: String?): Single<ChatData<PeoplePage>>

    @GET("v1/chat/report-reasons")
    fun reportReasons(@Header("Authorization") auth: String?): Single<ChatData<List<ReportReason>>>

    /**
     * Unlike the other POSTs, this body is a typed object that the converter serializes, not a
     * hand-built JsonObject.
     */
    @POST("v1/chat/report")
    fun report(@Header("Authorization") auth: String?, @Body body: ReportAbusiveChat): Single<BaseResponseModel>

    /** Body: "userIds", "text": the text goes to each in his one-to-one conversation. */
    @POST("v1/chat/broadcast")
    fun broadcast(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/chat/profile")
    fun profile(@Header("Authorization") auth: String?, @Query("userId") userId: String?): Single<ChatData<ChatUser>>
}
