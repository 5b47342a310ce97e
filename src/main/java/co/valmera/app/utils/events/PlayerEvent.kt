package co.valmera.app.utils.events

import co.valmera.app.utils.AppConstants

/** Posted on the app's player bus when a screen wants running players to pause, resume or stop; payload is optional. */
data class PlayerEvent(val action: AppConstants.PlayerAction, val payload: Any? = null)
