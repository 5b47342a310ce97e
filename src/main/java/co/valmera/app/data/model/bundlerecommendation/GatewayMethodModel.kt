package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** A payment method the user can pick, and the gateway that serves it. */
class GatewayMethodModel {
    @SerializedName("gatewayCode")
    var gatewayCode: String? = null

    @SerializedName("methodCode")
    var methodCode: String? = null
}
