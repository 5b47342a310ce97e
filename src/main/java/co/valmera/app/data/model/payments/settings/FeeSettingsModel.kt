package co.valmera.app.data.model.payments.settings

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.SerializedName

/** The backend's answer to the fee settings call. */
class FeeSettingsModel : BaseResponseModel() {
    @SerializedName("feeSettings")
    var feeSettings: FeeSettings? = null

    /** A tutor's fee settings: the tax rate applied to fees. */
    class FeeSettings {
        @SerializedName("tax")
        var tax: Float? = null
    }
}
