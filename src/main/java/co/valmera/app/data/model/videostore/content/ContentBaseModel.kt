package co.valmera.app.data.model.videostore.content

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An item of a course's content: a folder (type FOLDER) or a file (video, pdf, test); isLocked 1 until bought. */
class ContentBaseModel : Serializable {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("isLocked")
    var isLocked: Int = 0

    @SerializedName("itemCount")
    var itemCount: Int = 0
}
