package co.valmera.app.data.model.tabs

import com.google.gson.annotations.SerializedName

/** A home bottom tab: the screen it shows, its title, icons and the new and highlighted flags (1 = yes). */
class BottomTabs {
    @SerializedName("screen")
    var screen: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("query")
    var query: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("selectedImageUrl")
    var selectedImageUrl: String? = null

    @SerializedName("isNew")
    var isNew: Int? = null

    @SerializedName("isHighlighted")
    var isHighlighted: Int? = null
}
