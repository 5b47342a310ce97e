package co.valmera.app.utils.events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** A conversation was deleted; lists that show it drop it. */
class ConversationEvent(val conversationId: String) : BaseSocketEvent()
