package co.valmera.app.data.model.tabs

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel

import com.google.gson.annotations.SerializedName

/** The backend's answer to the home tabs call. */
class BottomTabsResponse : BaseResponseModel() {
    @SerializedName("data")
    var data: Data? = null

    /** The tabs in display order, the subscription block, call-help details and the reviewer flag. */
    class Data {
        @SerializedName("tabs")
        var tabs: ArrayList<BottomTabs>? = null

        @SerializedName("subscription")
        var subscription: FixedModel? = null

        @SerializedName("callHelp")
        var callHelp: CallHelpModel? = null

        @SerializedName("isReviewer")
        var isReviewer: Int? = null
    }
}
