/*
 * Groups boolean switches, string identifiers and URLs, and one integer delay, which Gson fills
 * from a JSON object, each field bound by @SerializedName to a key of the same name.
 */
package co.valmera.app.data.model.hms.v3

import com.google.gson.annotations.SerializedName

/**
 * Only meetingUrl is declared nullable. Gson sets fields by reflection without checking Kotlin
 * nullability, so a missing key can still leave null in a String field, or 0 in rejoinDelay.
 */
data class Hms(
    @SerializedName("allowHandraise")
    val allowHandraise: Boolean,
    @SerializedName("echoCancellation")
    val echoCancellation: Boolean,
    @SerializedName("entityType")
    val entityType: String,
    @SerializedName("hasRecording")
    val hasRecording: Boolean,
    @SerializedName("hideStudentCount")
    val hideStudentCount: Boolean,
    @SerializedName("meetingUrl")
    val meetingUrl: String?,
    @SerializedName("rejoinDelay")
    val rejoinDelay: Int,
    @SerializedName("roomId")
    val roomId: String,
    @SerializedName("screenMirroring")
    val screenMirroring: Boolean,
    @SerializedName("streamKey")
    val streamKey: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("zeroLag")
    val zeroLag: Boolean,
    @SerializedName("hlsUrl")
    val hlsUrl: String,
    @SerializedName("doubleStudentCount")
    val doubleStudentCount: Boolean,
    @SerializedName("hybridSession")
    val hybridSession: Boolean
)
