package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The tutor's live-stream hours and the terms a recharge of hours is bought on. */
class LiveStreamResponseModel : BaseResponseModel() {

    @SerializedName("data")
    var data: LiveStreamData? = null

    /** Time left as text, the smallest pack in hours, the price per hour, the tax percent and hours owed. */
    class LiveStreamData {
        @SerializedName("durationLeft")
        var durationLeft: String? = null

        @SerializedName("minimumLive")
        var minimumLive: Int? = null

        @SerializedName("perLiveCost")
        var perLiveCost: Float? = null

        @SerializedName("tax")
        var tax: Float? = null

        @SerializedName("negativeCredits")
        var negativeCredits: Int? = null

        @SerializedName("text")
        var text: String? = null
    }
}
