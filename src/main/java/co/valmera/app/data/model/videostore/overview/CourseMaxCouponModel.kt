package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

/** The largest coupon discount offered on the course last viewed, as kept in the preferences. */
class CourseMaxCouponModel {
    @SerializedName("maxDiscount")
    var maxDiscount: Long = 0
}
