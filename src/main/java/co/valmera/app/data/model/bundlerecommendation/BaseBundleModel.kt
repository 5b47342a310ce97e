package co.valmera.app.data.model.bundlerecommendation

import com.google.gson.annotations.SerializedName

/** The courses offered with a course at checkout: its bundle's courses and the recommended ones. */
class BaseBundleModel {
    @SerializedName("data")
    var data: BundleData? = null

    class BundleData {
        @SerializedName("bundledCourses")
        var bundledCourses: ArrayList<BundleCourse>? = null

        @SerializedName("recommendedCourses")
        var recommendedCourses: ArrayList<BundleCourse>? = null
    }

    /** A course that can go in the cart; price in hundredths; isPurchased 1 when the user has it already. */
    class BundleCourse {
        @SerializedName("id")
        var id: Int = 0

        @SerializedName("name")
        var name: String? = null

        @SerializedName("price")
        var price: Long = 0

        @SerializedName("isPurchased")
        var isPurchased: Int = 0
    }
}
