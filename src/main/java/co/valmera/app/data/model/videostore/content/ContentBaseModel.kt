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

    @SerializedName("courseId")
    var courseId: Int? = null

    @SerializedName("description")
    var description: String? = null

    /** A video's stream URL, or, when host is set, the key the backend turns into a playable URL. */
    @SerializedName("url")
    var url: String? = null

    /** AppConstants.YesNo: 1 when the video is hosted by the backend and its URL must be fetched. */
    @SerializedName("host")
    var host: Int? = null

    /** Where playback resumes, in ms. */
    @SerializedName("lastSeek")
    var lastSeek: Long? = null

    /** How many views and how long (ms) a subscriber may watch; -1 or none means no limit. */
    @SerializedName("videoMaxCount")
    var videoMaxCount: Int? = null

    @SerializedName("videoMaxDuration")
    var videoMaxDuration: Long? = null

    /** The watch time (ms) the subscriber has left. */
    @SerializedName("videoDurationAvailable")
    var videoDurationAvailable: Long? = null

    /** Where the subscriber got the course (store, batch), as the views report it. */
    @SerializedName("sourceType")
    var sourceType: Int? = null

    /** The file's state on this device: 3 downloaded. */
    @SerializedName("status")
    var status: Int? = null

    /** AppConstants.YesNo: whether a downloaded PDF may be opened outside the app's viewer. */
    @SerializedName("isAllowOutSideAppPdfDownload")
    var isAllowOutSideAppPdfDownload: Int? = null
}
