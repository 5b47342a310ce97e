package co.valmera.app.utils.rx

/** Sent on the app event bus when a screen is left with back, for the screens below to catch up. */
class BackPressedEvent
