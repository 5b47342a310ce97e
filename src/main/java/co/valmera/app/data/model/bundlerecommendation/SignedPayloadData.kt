package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** A gateway's signed checkout: gatewayId 2 pays on its redirect page, 1 needs support; payload null when none. */
class SignedPayloadData {
    @SerializedName("gatewayId")
    var gatewayId: Int? = null

    @SerializedName("payload")
    val payload: Payload? = null

    class Payload {
        @SerializedName("redirect_url")
        var redirect_url: String? = null
    }
}
