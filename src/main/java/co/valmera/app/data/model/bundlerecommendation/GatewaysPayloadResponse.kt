package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** The backend's answer listing the payment gateways of a checkout. */
class GatewaysPayloadResponse {
    @SerializedName("data")
    var data: GatewaysPayloadData? = null
}
