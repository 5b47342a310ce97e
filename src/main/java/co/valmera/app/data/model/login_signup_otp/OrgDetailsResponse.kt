package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.SerializedName

/** The backend's answer to the org details call. */
class OrgDetailsResponse : BaseResponseModel() {
    @SerializedName("orgDetailsData")
    var orgDetailsData: OrgDetailsData? = null

    /** Holds the organisation's settings. */
    class OrgDetailsData {
        @SerializedName("organizationDetails")
        var organizationDetails: OrganizationDetails? = null
    }
}
