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

    /** For the store's web page: AppConstants.YesNo whether the video may be downloaded only in the app (-1 unknown). */
    @SerializedName("securedDownloads")
    var securedDownloads: Int? = null

    /** AppConstants.YesNo: a free preview of samplingDuration ms plays before buying. */
    @SerializedName("isSamplingEnabled")
    var isSamplingEnabled: Int? = null

    @SerializedName("samplingDuration")
    private var samplingDurationMs: Long? = null

    fun getSamplingDuration(): Long = samplingDurationMs ?: 0

    /** A test's id, its CMS token, and whether it runs natively (YesNo) or on the web at testUrl. */
    @SerializedName("testId")
    var testId: String? = null

    @SerializedName("cmsAccessToken")
    var cmsAccessToken: String? = null

    @SerializedName("isTestNative")
    var isTestNative: Int? = null

    /** AppConstants.TestType value. */
    @SerializedName("typeOfTest")
    var typeOfTest: Int? = null

    @SerializedName("numberOfAttemptsRemaining")
    var numberOfAttemptsRemaining: Int? = null

    @SerializedName("testUrl")
    var testUrl: String? = null

    @SerializedName("solutionUrl")
    var solutionUrl: String? = null
}
