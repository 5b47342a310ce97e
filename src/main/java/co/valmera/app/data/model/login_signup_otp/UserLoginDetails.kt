package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.UserBaseModel

import com.google.gson.annotations.SerializedName

/** What a login returns for any user: the user, tokens, notification settings, the organisation and an optional declaration to accept. */
class UserLoginDetails {
    @SerializedName("user")
    var user: UserBaseModel? = null

    @SerializedName("token")
    var token: String? = null

    @SerializedName("refreshToken")
    var refreshToken: String? = null

    @SerializedName("tokenExpiryTime")
    var tokenExpiryTime: Long? = null

    @SerializedName("userCreatedDate")
    var userCreatedDate: Long? = null

    @SerializedName("userSettings")
    var userSettings: UserSettings? = null

    @SerializedName("organizationDetails")
    var organizationDetails: OrganizationDetails? = null

    @SerializedName("permissionAcceptance")
    val permissionAcceptance: PermissionAcceptance? = null

    /** The user's sms, email and notification switches (1 = on). */
    class UserSettings {
        @SerializedName("sms")
        var sms: Int? = null

        @SerializedName("emails")
        var emails: Int? = null

        @SerializedName("notifications")
        var notifications: Int? = null
    }

    /** A declaration the user must accept before using the app; isForced makes the dialog non-cancelable. */
    class PermissionAcceptance {
        @SerializedName("title")
        val title: String? = null

        @SerializedName("message")
        val message: String? = null

        @SerializedName("buttonText")
        val buttonText: String? = null

        @SerializedName("isForced")
        val isForced: Boolean = false
    }
}
