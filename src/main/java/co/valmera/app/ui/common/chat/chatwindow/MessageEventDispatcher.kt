package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.model.chatV2.events.MessageSocketEvent
import co.valmera.app.ui.common.chatV2.ChatWindowAdapterV2
import co.valmera.app.utils.AppConstants

/** Applies the socket's message events the screen does not handle itself to its list: deletions. */
class MessageEventDispatcher {
    companion object {
        fun dispatch(event: MessageSocketEvent, adapter: ChatWindowAdapterV2?) {
            if (adapter == null) return
            if (AppConstants.SocketMessageType.DELETE.value.equals(event.type, ignoreCase = true)) {
                val ids = event.messageIdList ?: listOfNotNull(event.messageId)
                adapter.removeMessages(ids)
            }
        }
    }
}
