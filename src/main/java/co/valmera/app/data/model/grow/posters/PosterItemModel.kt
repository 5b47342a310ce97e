package co.valmera.app.data.model.grow.posters

import co.valmera.app.data.model.grow.JsonParcelable
import com.google.gson.annotations.SerializedName

/**
 * A marketing poster template: its layout type ("TEMP_WITH_LOGO", "TEMP_WITHOUT_LOGO" or one with
 * tips), the texts of its sections and its background image.
 */
class PosterItemModel : JsonParcelable() {
    @SerializedName("id") var id: Int? = null
    @SerializedName("type") var type: String? = null
    @SerializedName("heading") var heading: String? = null
    @SerializedName("title1") var title1: String? = null
    @SerializedName("title2") var title2: String? = null
    @SerializedName("title3") var title3: String? = null
    @SerializedName("tip_1") var tip_1: String? = null
    @SerializedName("tip_2") var tip_2: String? = null
    @SerializedName("tip_3") var tip_3: String? = null
    @SerializedName("tip_4") var tip_4: String? = null
    @SerializedName("app_icon") var app_icon: String? = null
    @SerializedName("bgImage") var bgImage: String? = null

    companion object {
        @JvmField val CREATOR = Creator(PosterItemModel::class.java)
    }
}
