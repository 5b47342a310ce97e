/*
 * Gson fills one page of generated videos from the backend, and MyVideoTemplateModel.of copies a
 * chosen Video into the player's model.
 */
package co.valmera.app.data.model.grow.videos

import com.google.gson.annotations.SerializedName

/** One page of the tutor's generated videos, and whether another page follows. */
class VideoList {
    /**
     * Entries are typed as nullable, so a reader must skip null videos.
     */
    @SerializedName("myVideosList") var myVideosList: List<Video?>? = null
    /**
     * Stays false when the key is missing.
     */
    @SerializedName("hasNextPage") var hasNextPage: Boolean = false

    class Video {
        @SerializedName("videoId") var videoId: String? = null
        @SerializedName("videoTitle") var videoTitle: String? = null
        @SerializedName("videoUrl") var videoUrl: String? = null
        /**
         * Used for sharing only when shareText is null.
         */
        @SerializedName("shareUrl") var shareUrl: String? = null
        @SerializedName("shareText") var shareText: String? = null
        @SerializedName("thumbnail") var thumbnail: String? = null
        @SerializedName("categoryType") var categoryType: String? = null
        @SerializedName("createdAt") var createdAt: String? = null
    }
}
