package co.valmera.app.ui.live.model

/** Where a participant's request to speak stands, kept by ordinal in RoomParticipants.status. */
enum class ParticipantStatus {
    NONE,
    REQUESTED,
    ACCEPTED,
    REJECTED
}
