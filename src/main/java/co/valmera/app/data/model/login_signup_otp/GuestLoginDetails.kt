package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.UserBaseModel

import com.google.gson.annotations.SerializedName

/** What a guest login returns: the guest user, guest id and the organisation. */
class GuestLoginDetails {
    @SerializedName("user")
    var user: UserBaseModel? = null

    @SerializedName("guestId")
    var guestId: Int? = null

    @SerializedName("organizationDetails")
    var organizationDetails: OrganizationDetails? = null
}
