package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** A tutor on a course's faculty; canRemove is 1 for those the viewer may take off. */
class FacultiesInfoModel {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("canRemove")
    var canRemove: Int = 0
}
