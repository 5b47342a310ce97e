/*
 * Turns a listed video into the Parcelable the player screen receives: of copies the fields of a
 * VideoList.Video, and the result travels as JSON through JsonParcelable's CREATOR.
 */
package co.valmera.app.data.model.grow.videos

import co.valmera.app.data.model.grow.JsonParcelable
import com.google.gson.annotations.SerializedName

/** One of my generated videos, as the player screen gets it. */
class MyVideoTemplateModel : JsonParcelable() {
    @SerializedName("videoId") var videoId: String? = null
    @SerializedName("videoTitle") var videoTitle: String? = null
    @SerializedName("videoUrl") var videoUrl: String? = null
    @SerializedName("shareText") var shareText: String? = null
    @SerializedName("categoryType") var categoryType: String? = null

    companion object {
        @JvmField val CREATOR = Creator(MyVideoTemplateModel::class.java)

        fun of(video: VideoList.Video): MyVideoTemplateModel = MyVideoTemplateModel().also {
            it.videoId = video.videoId
            it.videoTitle = video.videoTitle
            it.videoUrl = video.videoUrl
            // Falls back to the share url when the video has no share text, so a video with only a
            // link still shares something; when both are null, shareText stays null.
            it.shareText = video.shareText ?: video.shareUrl
            it.categoryType = video.categoryType
        }
    }
}
