package co.valmera.app.data.model.videostore.categories

import com.google.gson.annotations.SerializedName

/** The sub-categories of a store tab category: the answer's "data" holds them. */
class CategoryResponseModel(@SerializedName("data") val data: ArrayList<CategoryResponse>? = null) {

    class CategoryResponse(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("name") val name: String? = null
    )
}
