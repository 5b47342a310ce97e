package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.annotations.SerializedName

/** The answer to ending a live session: how it went, and what the tutor may share about it. */
class EndLiveClassResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: EndLiveClassData? = null

    class EndLiveClassData {
        @SerializedName("liveSessionId")
        var liveSessionId: Int? = null

        /** Students who attended. */
        @SerializedName("studentCount")
        var studentCount: Int? = null

        /** How long the session ran, in seconds. */
        @SerializedName("duration")
        var duration: Long? = null

        /** A card the tutor is offered to share after the session, when the backend has one. */
        @SerializedName("shareabilityDialog")
        var shareabilityDialog: AppSharingData? = null
    }
}
