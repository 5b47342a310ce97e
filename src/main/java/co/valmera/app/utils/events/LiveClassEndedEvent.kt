package co.valmera.app.utils.events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** A live session was ended by its tutor; ended is the end request's flag. */
class LiveClassEndedEvent(val ended: Boolean?) : BaseSocketEvent()
