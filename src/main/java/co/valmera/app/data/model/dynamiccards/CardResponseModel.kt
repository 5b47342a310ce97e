package co.valmera.app.data.model.dynamiccards

import com.google.gson.annotations.SerializedName

/** A course card on the home screen: title, image, an emblem and two call-to-action buttons. */
class CardResponseModel {
    @SerializedName("title")
    var title: String? = null

    @SerializedName("titleColor")
    var titleColor: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("emblem1")
    var emblem1: Emblem? = null

    @SerializedName("cta")
    var cta: CTAModel? = null

    @SerializedName("cta2")
    var cta2: CTAModel? = null

    /** A coloured text label on the card, such as the teacher's name. */
    class Emblem {
        @SerializedName("text")
        var text: String? = null

        @SerializedName("color")
        var color: String? = null
    }
}
