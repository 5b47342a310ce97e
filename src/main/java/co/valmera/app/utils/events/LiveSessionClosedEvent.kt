package co.valmera.app.utils.events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** The live session screen closed; isTrialClass for a trial class. */
class LiveSessionClosedEvent(val isTrialClass: Boolean?) : BaseSocketEvent()
