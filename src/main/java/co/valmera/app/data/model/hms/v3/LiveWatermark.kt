/*
 * Holds two animation switches and the user's name and phone text, with each field read by Gson
 * from a JSON key of the same name.
 */
package co.valmera.app.data.model.hms.v3

import com.google.gson.annotations.SerializedName

data class LiveWatermark(
    @SerializedName("isLogoAnimationEnabled")
    val isLogoAnimationEnabled: Boolean,
    @SerializedName("isTextAnimationEnabled")
    val isTextAnimationEnabled: Boolean,
    @SerializedName("userName")
    val userName: String,
    @SerializedName("userPhone")
    val userPhone: String
)
