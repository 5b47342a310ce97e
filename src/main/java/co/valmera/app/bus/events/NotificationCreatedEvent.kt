package co.valmera.app.bus.events

/** A notification was sent: the event an open web page hears as NOTIFICATION_SENT. */
typealias NotificationCreatedEvent = co.valmera.app.events.bus.NotificationSentEvent
