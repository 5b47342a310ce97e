package co.valmera.app.utils.events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** Sent when a live class was scheduled or deleted, so that lists of classes load again. */
class LiveClassRefreshEvent : BaseSocketEvent()
