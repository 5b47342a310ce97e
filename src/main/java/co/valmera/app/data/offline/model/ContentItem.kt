package co.valmera.app.data.offline.model

import com.google.android.exoplayer2.offline.Download
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A downloaded item kept for offline use: a video (its media is in the player's download cache,
 * found by url) or a document (a file at filePath). type is AppConstants.ContentType's value as
 * text ("1" video, "2" document); downloadState follows ExoPlayer's Download.STATE_* (3 completed,
 * 4 failed).
 */
class ContentItem : Serializable {
    @SerializedName("id") var id: String = ""
    @SerializedName("title") var title: String = ""
    @SerializedName("description") var description: String? = null
    @SerializedName("type") var type: String = "1"
    @SerializedName("url") var url: String = ""
    @SerializedName("filePath") var filePath: String = ""
    @SerializedName("extension") var extension: String? = null
    @SerializedName("courseId") var courseId: String = "0"
    @SerializedName("courseName") var courseName: String? = null
    @SerializedName("host") var host: String = "0"
    @SerializedName("downloadState") var downloadState: Int = 3
    @SerializedName("duration") var duration: Long = 0
    @SerializedName("lastPosition") var lastPosition: Long = 0
    @SerializedName("downloadedAt") var downloadedAt: Long = 0
    @SerializedName("size") var size: Long = 0
    @SerializedName("contentToken") var contentToken: String? = null
    @SerializedName("contentFlag") var contentFlag: Int? = null
    @SerializedName("contentTypeId") var contentTypeId: Int? = null
    /** The item's id at the backend, which progress reports name. */
    @SerializedName("contentId") var contentId: Int? = null
    @SerializedName("lastSeek") var lastSeek: Long? = null
    /** AppConstants.YesNo values: whether watched time is limited, and whether views are counted. */
    @SerializedName("watchTrackingStatus") var watchTrackingStatus: Int? = null
    @SerializedName("viewTrackingStatus") var viewTrackingStatus: Int? = null
    /** The watch limit in ms, and the time already watched against it. */
    @SerializedName("durationLimit") var durationLimit: Long? = null
    @SerializedName("watchedDuration") var watchedDuration: Long? = null
    @SerializedName("viewCount") var viewCount: Int? = null
    @SerializedName("offlineViews") var offlineViews: Int? = null
    /** A protected (Widevine) video: its DASH manifest, license server and asset. */
    @SerializedName("drmVideoUrl") var drmVideoUrl: String? = null
    @SerializedName("licenseUrl") var licenseUrl: String? = null
    @SerializedName("assetId") var assetId: String? = null

    /** The player's record of the video's download, when it has one. */
    @Transient var download: Download? = null
}
