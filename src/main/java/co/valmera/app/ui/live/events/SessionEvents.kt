package co.valmera.app.ui.live.events

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.ui.antmedia.events.Event

/** The tutor ended the live session. */
class EndLiveSessionEvent : Event()

/** The room's participant count: onStageCount of participantCount are on stage. */
data class ParticipantCountEvent(val onStageCount: Int, val participantCount: Int) : Event()

/** The live stream started playing. */
class PlaybackStartedEvent : Event()

/** The tutor created a poll. */
data class PollCreatedEvent(val poll: CreatedPollData?) : Event()

/** The room's participants changed; lists showing them load again. */
class RoomUpdatedEvent : Event()
