package co.valmera.app.data.model.dynamiccards.revampModels

import co.valmera.app.data.model.dynamiccards.CardResponseModel

import com.google.gson.annotations.SerializedName

/** A dynamic card and the background colour it is shown on. */
class DynamicCardCommonDataModel {
    @SerializedName("card")
    var card: CardResponseModel? = null

    @SerializedName("bgColor")
    var bgColor: String? = null
}
