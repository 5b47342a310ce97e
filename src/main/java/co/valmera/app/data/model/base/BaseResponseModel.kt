package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** The fields every backend answer carries besides its data. */
open class BaseResponseModel {
    @SerializedName("message")
    var message: String? = null
}
