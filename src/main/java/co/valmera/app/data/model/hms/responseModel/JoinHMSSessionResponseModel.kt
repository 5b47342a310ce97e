package co.valmera.app.data.model.hms.responseModel

import com.google.gson.annotations.SerializedName

/**
 * The older answer to joining a live session (sessions whose version is not 1): the 100ms room
 * token and the session's settings. Gson fills the fields, so a missing key leaves a String null
 * and a Boolean false.
 */
data class JoinHMSSessionResponseModel(
    @SerializedName("data")
    val data: JoinHMSSessionData,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("status")
    val status: String? = null
)

data class JoinHMSSessionData(
    @SerializedName("roomId")
    val roomId: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("hlsUrl")
    val hlsUrl: String?,
    @SerializedName("streamKey")
    val streamKey: String,
    @SerializedName("meetingUrl")
    val meetingUrl: String,
    @SerializedName("rejoinDelay")
    val rejoinDelay: Int,
    @SerializedName("entityType")
    val entityType: String?,
    @SerializedName("screenMirroring")
    val screenMirroring: Boolean,
    @SerializedName("echoCancellation")
    val echoCancellation: Boolean,
    @SerializedName("doubleStudentCount")
    val doubleStudentCount: Boolean,
    @SerializedName("hideStudentCount")
    val hideStudentCount: Boolean,
    @SerializedName("hybridSession")
    val hybridSession: Boolean,
    @SerializedName("zeroLag")
    val zeroLag: Boolean,
    @SerializedName("allowHandraise")
    val allowHandraise: Boolean,
    @SerializedName("hasRecording")
    val hasRecording: HasRecording?
)

/** Which recordings the room keeps: the live video and the HLS stream. */
data class HasRecording(
    @SerializedName("video")
    val video: Boolean,
    @SerializedName("hls")
    val hls: Boolean
)
