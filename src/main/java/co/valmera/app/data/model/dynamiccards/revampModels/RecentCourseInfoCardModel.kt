package co.valmera.app.data.model.dynamiccards.revampModels

import com.google.gson.annotations.SerializedName

/** The course a checkout deeplink buys, carried as JSON in its paramFour: courses, amount, coupon and address. */
class RecentCourseInfoCardModel {
    @SerializedName("courseName")
    var courseName: String? = null

    @SerializedName("courseList")
    var courseList: ArrayList<Int>? = null

    @SerializedName("courseStringArray")
    var courseStringArray: String? = null

    @SerializedName("currentAmount")
    var currentAmount: Long? = null

    @SerializedName("couponCode")
    var couponCode: String? = null

    @SerializedName("isCouponApplied")
    var isCouponApplied: Int? = null

    @SerializedName("installmentId")
    var installmentId: Int? = null

    @SerializedName("deliveryAddressId")
    var deliveryAddressId: Int? = null

    @SerializedName("returnUrl")
    var returnUrl: String? = null
}
