/*
 * Consumes the session event bus channel until it closes, logging each tutor-video-disabled event
 * and ignoring the rest.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.ui.antmedia.events.Event
import co.valmera.app.ui.antmedia.events.TutorVideoDisabledEvent
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.utils.Logger
import kotlinx.coroutines.channels.consume

suspend fun observeLiveEventsCoroutine() {
    SessionHolder.eventBus().observeEvents().consume {
        while (true) {
            val iterator = iterator()
            // hasNext suspends until an event arrives and returns false once the channel is
            // closed, which ends the loop; consume then cancels the channel.
            if (iterator.hasNext()) {
                val event = iterator.next() as Event
                if (event is TutorVideoDisabledEvent) {
                    Logger.d("onPeerUpdate", "OnTutorVideoDisabled")
                }
            } else {
                return@consume
            }
        }
    }
}
