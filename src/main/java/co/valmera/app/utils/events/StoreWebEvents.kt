package co.valmera.app.utils.events

import co.valmera.app.data.model.chatV2.events.BaseSocketEvent

/** A screen asks the store page to drop its loader. */
class DismissLoaderEvent : BaseSocketEvent()

/** The user subscribed from the store page. */
class SubscriptionEvent : BaseSocketEvent()
