package co.valmera.app.ui.live.events

import co.valmera.app.ui.live.model.RtmEventMessage

/** Something that happened in an Agora live class, posted on LiveSessionManager's event bus for the room's screens. */
abstract class LiveEvent

/** The tutor's video state as the RTC engine reports it to a student: 0 stopped, 1 starting again after a drop. */
class TutorVideoStateEvent(val state: Int) : LiveEvent()

/** A participant's chat connection is up and announced to the class. */
class ParticipantConnectedEvent(val userId: String?) : LiveEvent()

/** The chat connection's state changed: "CONNECTED", "CONNECTING", "RECONNECTING", "DISCONNECTED" or "ABORTED". */
class RtmConnectionStateEvent(val state: String?) : LiveEvent()

/** A message reached the class chat. */
class ChatMessageEvent(val message: co.valmera.app.ui.live.model.ChatMessage) : LiveEvent()

/** A message was sent to this user alone. */
class PrivateMessageEvent(val message: co.valmera.app.ui.live.model.ChatMessage) : LiveEvent()

/** The tutor asked students to turn their screens. */
class OrientationEvent : LiveEvent()

/** The class ended (by the tutor, or on an error: reason). */
class SessionEndedEvent(val reason: String?) : LiveEvent()

/** The number of people in the class's chat channel changed. */
class AttendeeCountEvent(val count: Int) : LiveEvent()

/** The tutor accepted this student's raised hand: the student goes on stage. */
class HandRaiseAcceptedEvent : LiveEvent()

/** A student raised a hand (for the tutor); invitation is the request. */
class HandRaiseRequestEvent(val invitation: RtmEventMessage?) : LiveEvent()

/** The tutor declined this student's raised hand. */
class HandRaiseDeclinedEvent : LiveEvent()

/** The tutor took the user userId off the stage. */
class RemoveFromStageEvent(val userId: String?) : LiveEvent()

/** This student's raise-hand request reached the tutor. */
class HandRaisedEvent : LiveEvent()

/** A participant with this uid announced itself in the class. */
class UserJoinedEvent(val uid: Int?) : LiveEvent()

/** The tutor turned the video on or off for students. */
class TutorVideoToggleEvent(val isEnabled: Boolean) : LiveEvent()

/** The tutor allowed or stopped raising hands. */
class RaiseHandToggleEvent(val isEnabled: Boolean) : LiveEvent()

/** The tutor's list of students changed (a student joined). */
class StudentListUpdatedEvent : LiveEvent()
