package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** The backend's answer to a token refresh: the new access token and when it expires. */
class AuthTokenModel : BaseResponseModel() {
    @SerializedName("authToken")
    var authToken: AuthToken? = null

    /** An access token and its expiry time. */
    class AuthToken {
        @SerializedName("token")
        var token: String? = null

        @SerializedName("tokenExpiryTime")
        var tokenExpiryTime: Long? = null
    }
}
