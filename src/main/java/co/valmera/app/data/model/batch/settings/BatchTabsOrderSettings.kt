package co.valmera.app.data.model.batch.settings

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The tabs a batch page shows, in their order, each on or off. */
class BatchTabsOrderSettings : BaseResponseModel() {

    @SerializedName("data")
    var data: BatchTabsBaseModel = BatchTabsBaseModel()

    class BatchTabsBaseModel {
        @SerializedName("tabs")
        var tabs: ArrayList<BatchTabsModel> = ArrayList()

        /** One tab: id is the batch's setting row, tabId the kind of tab; isActive is 1 (shown) or 0. */
        class BatchTabsModel {
            @SerializedName("id")
            var id: Int = 0

            @SerializedName("tabId")
            var tabId: Int = 0

            @SerializedName("tabType")
            var tabType: String? = null

            @SerializedName("name")
            var name: String? = null

            @SerializedName("order")
            var order: Int? = null

            @SerializedName("isActive")
            var isActive: Int = 1

            /** The same tab switched on (1) or off (0), as a new model: the loaded one stays as it was. */
            fun withActive(active: Int) = BatchTabsModel().also {
                it.id = id
                it.tabId = tabId
                it.tabType = tabType
                it.name = name
                it.order = order
                it.isActive = active
            }
        }
    }
}
