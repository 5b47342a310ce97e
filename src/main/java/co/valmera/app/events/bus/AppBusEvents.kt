package co.valmera.app.events.bus

// Events screens send on the app's event bus (ValmeraApplication.getEventBus()) when the user has
// done something an open web page wants to hear about.

/** A notification was sent to students. */
class NotificationSentEvent

/** A poster was made. */
class CreatePosterEvent

/** A broadcast message was sent in the chat. */
class ChatBroadcastSentEvent

/** A coupon was created. */
class CouponCreatedEvent
