/*
 * The Gson shape of one page of a filter type's options. hasMore is false when the field is
 * missing, which ends paging.
 */
package co.valmera.app.ui.common.videostore.genericfilters

import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.SerializedName

/** A page of one filter type's options. */
class FilterOptionsModel(@SerializedName("data") val data: Data? = null) {

    class Data(
        @SerializedName("options") val options: ArrayList<NameId>? = null,
        @SerializedName("hasMore") val hasMore: Boolean = false
    )
}
