package co.valmera.app.data.model.drawer

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

import com.google.gson.annotations.SerializedName

/** An item of the side drawer and the deeplink it opens. */
class DrawerOptionsModel {
    @SerializedName("displayName")
    var displayName: String? = null

    @SerializedName("deeplinkModel")
    var deeplinkModel: DeeplinkModel? = null
}
