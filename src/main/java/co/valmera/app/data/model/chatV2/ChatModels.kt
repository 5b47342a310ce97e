package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.JsonParcelable
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** What one member may do in a conversation; the flags are 1 (yes) or 0 (no), canDeleteMessage 2 for his own only. */
class ConversationPermissions : Serializable {
    var isAdmin: Int = 0
    var isMute: Int = 0
    var canReply: Int = 1
    var canMute: Int = 0
    var canClearChat: Int = 0
    var canDeleteMessage: Int = 2
    var canPinChat: Int = 0
    var canTurnOffReply: Int = 0
    var canDeleteChat: Int = 0
    var canLeave: Int = 0
    var canAddMembers: Int = 0
    var canDeleteMembers: Int = 0
}

/** Someone a message can go to, or a conversation's participant. */
class ChatUser : JsonParcelable(), Serializable {
    var userId: Int = 0
    var name: String? = null
    var imageUrl: String? = null
    /** AppConstants.UserType's number. */
    var userType: Int = 0
    /** The one-to-one conversation the signed-in user has with him, if any. */
    var conversationId: String? = null
    /** Already a member of the group being added to. */
    var isAdded: Boolean = false
    var permissions: ConversationPermissions? = null

    companion object {
        @JvmField
        val CREATOR = creator(ChatUser::class.java)
    }
}

/** A card some conversations show above their messages (a course's or a class's). */
class Content : Serializable {
    var type: String? = null
    var headerText: String? = null
    var headerTextNew: String? = null
    var headerTimestamp: Long? = null
    var nameText: String? = null
    var tutorText: String? = null
    var timeStamp: Long? = null
    var timeText: String? = null
    var imageUrl: String? = null
    var duration: String? = null
    var deeplink: DeeplinkModel? = null
}

/** A conversation as the signed-in member sees it; conversationType 1 is one-to-one, 2 a group. */
class Conversation : JsonParcelable() {
    var conversationId: String? = null
    var conversationType: Int = 1
    var conversationSource: Int = 2
    var conversationName: String? = null
    var conversationImage: String? = null
    var unreadMessageCount: Int = 0
    var turnOffReplyStatus: Int = 0
    var content: Content? = null
    var permissions: ConversationPermissions? = null

    companion object {
        @JvmField
        val CREATOR = creator(Conversation::class.java)
    }
}

/** Where a message stands on its way. */
enum class MessageStatus(val status: Int) {
    NOT_SENT(0), SENT(1), RECEIVED(2), SEEN(3)
}

/** The message a reply answers. */
class ParentMessageDetails(
    var messageId: String?,
    var messageText: String?,
    var userId: Int,
    var userName: String?,
    var userImageUrl: String?,
    var title: String?,
    var description: String?,
    var messageAttachmentUrl: String?,
    var messageType: Int
) : Serializable

/** The message pinned above a conversation, and who pinned it. */
class PinnedMessageDetails(
    var messageId: String?,
    var conversationId: String?,
    var messageText: String?,
    var messageType: Int?,
    var messageAttachmentType: String?,
    var messageAttachmentUrl: String?,
    var messageTime: String?,
    var pinnedByUserId: Int,
    var pinnedByUserName: String?,
    var pinnedAt: String?,
    var userImageUrl: String?,
    var unpinnedByUserId: Int?
) : Serializable

/** One chat message; messageType 1 is text, 2 a file. */
class MessageV2 : JsonParcelable() {
    var messageId: String? = null
    var conversationId: String? = null
    var messageText: String? = null
    var messageType: Int = 1
    var messageAttachmentType: String? = null
    var messageAttachmentUrl: String? = null
    var messageAttachmentLocalPath: String? = null
    var messageTime: String? = null
    var messageStatus: Int = 0
    var messageIdentifierKey: String? = null
    var userId: Int = 0
    var userName: String? = null
    var userImageUrl: String? = null
    var isDeleted: Int = 0
    var title: String? = null
    var description: String? = null
    var imageUrl: String? = null
    var parentMessageDetails: ParentMessageDetails? = null

    companion object {
        @JvmField
        val CREATOR = creator(MessageV2::class.java)
    }
}

/** A reason a chat can be reported for. */
class ReportReason {
    var id: Int = 0
    var text: String? = null
}

/** The reasons to choose from when reporting a chat. */
class ReportChatModel(val reasons: List<ReportReason>)

/** A report of a chat: its conversation, the user's words and the reasons' ids. */
class ReportAbusiveChat(
    @SerializedName("conversationId") val conversationId: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("reasons") val reasons: ArrayList<Int>
)

/** A page of a conversation's participants. */
class ParticipantsResponseModel(val participantsResponse: ParticipantsPage?) {
    class ParticipantsPage(val participantList: ArrayList<ChatUser>?, val totalCount: Int)
}
