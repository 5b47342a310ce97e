package co.valmera.app.data.model.chatV2.events

/** An event the app's socket (or a background job) posts for screens to hear. */
abstract class BaseSocketEvent
