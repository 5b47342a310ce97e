package co.valmera.app.data.model.survey

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/** The survey the org currently asks its users to take, as a link to open. */
class ActiveSurvey : BaseResponseModel() {
    @SerializedName("deeplink")
    var deeplink: DeeplinkModel? = null
}
