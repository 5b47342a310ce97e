package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** What the go-live form starts from for a batch or course: a title, the seat limit, a recharge note, a promo. */
class LiveDataResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: LiveData? = null

    class LiveData {
        @SerializedName("prefilledTitle") var prefilledTitle: String? = null
        @SerializedName("maxStudents") var maxStudents: Int? = null
        @SerializedName("rechargeMessage") var rechargeMessage: String = ""
        @SerializedName("liveCardPromo") var liveCardPromo: LiveCardPromo? = null
    }

    /** A card shown on the form, with the link it opens. */
    class LiveCardPromo {
        @SerializedName("text") var text: String? = null
        @SerializedName("icon") var icon: String? = null
        @SerializedName("bgColor") var bgColor: String? = null
        @SerializedName("deeplink") var deeplink: DeeplinkModel? = null
    }
}
