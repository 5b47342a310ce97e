package co.valmera.app.data.model.jwplayer

import com.google.gson.annotations.SerializedName

/** A protected video's DASH manifest and its Widevine license server. */
class DrmUrls(
    @SerializedName("manifestUrl") var manifestUrl: String? = null,
    @SerializedName("licenseUrl") var licenseUrl: String? = null
)
