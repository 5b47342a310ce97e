package co.valmera.app.data.model.hms.v3

import com.google.gson.annotations.SerializedName

/** The payload of the join-session answer: the room, the watermark and what the session is for. */
data class StackData(
    @SerializedName("hms")
    val hms: Hms,
    @SerializedName("liveWatermark")
    val liveWatermark: LiveWatermark,
    @SerializedName("entityName")
    val entityName: String?,
    @SerializedName("entityType")
    val entityType: String?,
    @SerializedName("deviceDetails")
    val deviceDetails: DeviceDetails?
)
