package co.valmera.app.data.model.sms

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The tutor's SMS credits and the terms a recharge is bought on. */
class SmsDetailsModel : BaseResponseModel() {

    @SerializedName("data")
    var data: SmsDetailsData? = null

    /** Credits left, the smallest pack, the price per SMS in hundredths of the currency and the tax percent. */
    class SmsDetailsData {
        @SerializedName("smsLeft")
        var smsLeft: Long = 0

        @SerializedName("minimumSMS")
        var minimumSMS: Long = 0

        @SerializedName("perSmsCost")
        var perSmsCost: Long = 0

        @SerializedName("tax")
        var tax: Float? = null

        @SerializedName("text")
        var text: String? = null
    }
}
