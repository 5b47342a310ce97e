package co.valmera.app.data.manager

/** Sent on the app's event bus when a push says the user's session is no longer valid. */
class SessionExpiredEvent
