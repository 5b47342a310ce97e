package co.valmera.app.data.model.antmedia

import co.valmera.app.data.model.hms.HmsStudentMetaData
import live.hms.video.sdk.models.HMSPeer

/**
 * One participant of a live session's room: name, connection, avatar, mic and video state, status
 * (a ParticipantStatus ordinal), role, the app's user id (uniqueID) and the 100ms customer user id
 * (hmsUniqueID), the 100ms peer and the hand-raise metadata the peer last published.
 */
data class RoomParticipants(
    var name: String?,
    var connectionID: String?,
    var avatar: Int,
    var isMuted: Boolean,
    var isVideoEnabled: Boolean,
    var status: Int,
    var role: Int,
    var uniqueID: Int?,
    var hmsUniqueID: String?,
    var isHandRaised: Boolean,
    var hmsPeer: HMSPeer?,
    var studentMetaData: HmsStudentMetaData?
)
