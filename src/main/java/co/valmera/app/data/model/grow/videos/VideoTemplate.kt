package co.valmera.app.data.model.grow.videos

import co.valmera.app.data.model.grow.JsonParcelable
import com.google.gson.annotations.SerializedName

/** A marketing video template: its preview and which form personalises it ("courseScreen", "batchScreen", "defaultScreen"). */
class VideoTemplate : JsonParcelable() {
    @SerializedName("templateId") var templateId: Int? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("previewURL") var previewURL: String? = null
    @SerializedName("templateFormScreen") var templateFormScreen: String? = null

    companion object {
        @JvmField val CREATOR = Creator(VideoTemplate::class.java)
    }
}
