package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

/**
 * A cart's price for a course and the courses added to it: the price rows (courses, coupon
 * discount, total), the coupon applied (label text = code, redeemId) and the pay button with the
 * total to pay in hundredths.
 */
class CourseCouponsModel {
    @SerializedName("data")
    var data: CouponsData? = null

    class CouponsData {
        @SerializedName("couponsList")
        var couponsList: ArrayList<CouponEntry>? = null

        @SerializedName("label")
        var label: CouponLabel? = null
    }

    class CouponEntry {
        @SerializedName("priceDetails")
        var priceDetails: ArrayList<PriceRow>? = null
    }

    /** One row of the bill: what it is and its amount, in hundredths (a discount is negative). */
    class PriceRow {
        @SerializedName("title")
        var title: String? = null

        @SerializedName("value")
        var value: Long = 0
    }

    class CouponLabel {
        @SerializedName("text")
        var text: String? = null

        @SerializedName("redeemId")
        var redeemId: String? = null

        @SerializedName("submitButton")
        var submitButton: SubmitButton? = null
    }

    class SubmitButton {
        @SerializedName("text")
        var text: String? = null

        @SerializedName("value")
        var value: Long? = null
    }
}
