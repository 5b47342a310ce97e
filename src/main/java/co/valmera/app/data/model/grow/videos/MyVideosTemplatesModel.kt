package co.valmera.app.data.model.grow.videos

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** A page of my videos as the backend answers it; toClear tells the list to drop the pages it holds (a first page). */
class MyVideosTemplatesModel : BaseResponseModel() {
    @SerializedName("data") var list: VideoList? = null
    @Transient var toClear: Boolean = false
}
