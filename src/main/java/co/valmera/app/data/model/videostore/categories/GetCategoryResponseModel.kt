package co.valmera.app.data.model.videostore.categories

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/** The store categories under a parent: the answer's "data" holds the list. */
class GetCategoryResponseModel(@SerializedName("data") val data: CategoryList? = null) {

    class CategoryList(
        @SerializedName("categoryList") val categoryList: ArrayList<Category>? = null,
        @SerializedName("count") val count: Int = 0
    )

    /** A category; its deeplink opens its courses. */
    class Category(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("name") val name: String? = null,
        @SerializedName("courseCount") val courseCount: Int = 0,
        @SerializedName("deeplink") val deeplink: DeeplinkModel? = null
    )
}
