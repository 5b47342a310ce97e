/*
 * Holds a device's name, type and version as strings that Gson reads from JSON keys of the same
 * names.
 */
package co.valmera.app.data.model.hms.v3

import com.google.gson.annotations.SerializedName

data class DeviceDetails(
    @SerializedName("deviceName")
    val deviceName: String,
    @SerializedName("deviceType")
    val deviceType: String,
    @SerializedName("deviceVersion")
    val deviceVersion: String
)
