/*
 * Holds the cart values Gson reads from a checkout response, one field per JSON key named in its
 * annotation; any key that is missing from the response leaves its field null.
 */
package co.valmera.app.data.model.bundlerecommendation

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

import com.google.gson.annotations.SerializedName

/** A cart created for a course purchase: the order, the payment gateway's checkout values and the return URLs. */
class DataCart {
    @SerializedName("orderId")
    var orderId: String? = null

    @SerializedName("gatewayCode")
    var gatewayCode: String? = null

    @SerializedName("gatewayOrderId")
    var gatewayOrderId: String? = null

    @SerializedName("gatewayKey")
    var gatewayKey: String? = null

    @SerializedName("gatewayNotes")
    var gatewayNotes: String? = null

    @SerializedName("prefillData")
    var prefillData: String? = null

    @SerializedName("gatewayConfig")
    var gatewayConfig: String? = null

    /**
     * Boxed Int, so a missing timeout stays null instead of reading as 0.
     */
    @SerializedName("gatewayTimeout")
    var gatewayTimeout: Int? = null

    /**
     * Read as a nested DeeplinkModel object, not as a string.
     */
    @SerializedName("deepLink")
    var deepLink: DeeplinkModel? = null

    @SerializedName("completeUrl")
    var completeUrl: String? = null

    @SerializedName("errorUrl")
    var errorUrl: String? = null
}
