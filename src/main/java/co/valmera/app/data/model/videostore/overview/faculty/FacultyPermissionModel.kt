package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** What a course's faculty may do: the link's text and the list. */
class FacultyPermissionModel : Serializable {
    @SerializedName("text")
    var text: String? = null

    @SerializedName("list")
    var permissions: ArrayList<String>? = null
}
