package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** The payment gateways offered for a checkout. */
class GatewaysPayloadData {
    @SerializedName("response")
    var response: GatewaysResponse? = null

    /** The methods to offer; showModal is 1 when the user picks one, otherwise defaultGatewayCode is used. */
    class GatewaysResponse {
        @SerializedName("showModal")
        var showModal: Int? = null

        @SerializedName("methods")
        var methods: ArrayList<GatewayMethodModel>? = null

        @SerializedName("defaultGatewayCode")
        var defaultGatewayCode: String? = null
    }
}
