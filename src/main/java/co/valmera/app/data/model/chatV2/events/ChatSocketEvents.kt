package co.valmera.app.data.model.chatV2.events

import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails

/** A message added ("add") or its status changed ("seen") in a conversation. */
class MessageSocketEvent(
    val type: String?,
    val conversationId: String?,
    val message: MessageV2? = null,
    val messageIdentifierKey: String? = null,
    val messageId: String? = null,
    val messageIdList: List<String>? = null
) : BaseSocketEvent()

/** A conversation's permissions changed, it was edited or deleted. */
class ConversationSocketEvent(val type: String?, val conversationId: String?, val conversation: Conversation? = null) : BaseSocketEvent()

/** The other member came online (isOnline 1) or went away (0). */
class OnlineOfflineSocketEvent(val conversationId: String?, val isOnline: Int) : BaseSocketEvent()

/** A message was pinned ("pin") or unpinned ("unpin"). */
class TogglePinChatSocketEvent(val type: String?, val conversationId: String?, val pinnedMessage: PinnedMessageDetails?) : BaseSocketEvent()

/** Someone is typing in a conversation. */
class TypingSocketEvent(val conversationId: String?, val userName: String?) : BaseSocketEvent()
