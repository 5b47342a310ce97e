package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.UserBaseModel

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** What a login returns for a tutor: the user, tutor id, premium plan and the organisation. */
class TutorLoginDetails {
    @SerializedName("user")
    var user: UserBaseModel = UserBaseModel()

    @SerializedName("tutorId")
    var tutorId: Int = 0

    @SerializedName("premiumType")
    var premiumType: String? = null

    @SerializedName("premiumStatus")
    var premiumStatus: Int? = null

    @SerializedName("premiumExpiry")
    var premiumExpiry: Long = 0

    @SerializedName("upgradeToProModel")
    var upgradeToProModel: JsonObject? = null

    @SerializedName("organizationDetails")
    var organizationDetails: OrganizationDetails? = null
}
