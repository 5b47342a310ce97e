package co.valmera.app.data.model.chatV2.events

/** An app-wide socket event: its context (such as "chat") and its type (such as "message"). */
class GlobalSocketEvent(val context: String?, val type: String?)
