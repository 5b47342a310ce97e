package co.valmera.app.data.model.dynamiccards.revampModels

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.SerializedName

/** The backend's answer to the sticky card call. */
class DynamicCardCommonResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: DynamicCardCommonDataModel? = null
}
