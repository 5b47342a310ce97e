package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** The backend's answer to faculty added: what it says. */
class FacultyAddedResponseModel {
    @SerializedName("message")
    var message: String? = null
}
