package co.valmera.app.utils.events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** A live class screen closed after its class ended; isTrialClass for a trial class. */
class LiveClassClosedEvent(val isTrialClass: Boolean?) : BaseSocketEvent()
