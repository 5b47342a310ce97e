package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.SerializedName

/** The backend's answer to applying a coupon to a course: a redemption id, or errors when it fails. */
class CourseCouponApplyModel : BaseResponseModel() {
    @SerializedName("data")
    var data: CouponData? = null

    @SerializedName("errors")
    var errors: ArrayList<CouponError>? = null

    /** The applied coupon's redemption id, sent on with the payment. */
    class CouponData {
        @SerializedName("redemptionId")
        var redemptionId: String? = null
    }

    /** Why the coupon could not be applied. */
    class CouponError {
        @SerializedName("message")
        var message: String? = null
    }
}
