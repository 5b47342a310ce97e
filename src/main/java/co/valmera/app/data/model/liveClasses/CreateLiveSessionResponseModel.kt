package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/** The answer to creating, scheduling or starting a live class: the class and the backend's message. */
class CreateLiveSessionResponseModel {
    @SerializedName("message")
    var message: String = ""

    @SerializedName("data")
    var data: LiveSession? = null
}
