/*
 * Wraps a session payload in the shared base response type so Gson can parse it.
 */
package co.valmera.app.data.model.antmedia.models.getExistingSession

import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson fills existingData from the JSON key "data" rather than from the property name.
 */
data class GetExistingSessionResponseModel(
    @Expose
    @SerializedName("data")
    val existingData: ExistingData
) : BaseResponseModel()
