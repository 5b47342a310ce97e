package co.valmera.app.ui.antmedia.events

/** The tutor muted the microphone. */
class TutorMicMutedEvent : Event()

/** The tutor unmuted the microphone. */
class TutorMicUnmutedEvent : Event()

/** The tutor turned the camera on. */
class TutorVideoEnabledEvent : Event()

/** The tutor turned the camera off. */
class TutorVideoDisabledEvent : Event()

/** The tutor allowed the chat. */
class ChatEnabledEvent : Event()

/** The tutor turned the chat off. */
class ChatDisabledEvent : Event()
