package co.valmera.app.data.model.utm

import com.google.gson.annotations.SerializedName

/** The UTM campaign values read from the install referrer. */
class UtmModel(
    @SerializedName("utmSource") var utmSource: String? = null,
    @SerializedName("utmMedium") var utmMedium: String? = null,
    @SerializedName("utmCampaign") var utmCampaign: String? = null,
    @SerializedName("utmTerm") var utmTerm: String? = null,
    @SerializedName("utmContent") var utmContent: String? = null,
    @SerializedName("utmAnid") var utmAnid: String? = null
)
