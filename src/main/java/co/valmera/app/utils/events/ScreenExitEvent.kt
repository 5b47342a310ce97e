package co.valmera.app.utils.events

/** Sent on the app's bus when a screen (named by its class) is left. */
class ScreenExitEvent(val screenName: String)
