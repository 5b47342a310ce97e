package co.valmera.app.data.model.enquiry

import co.valmera.app.data.model.base.JsonParcelable
import com.google.gson.annotations.SerializedName

/** One option of an enquiry filter (a status, a source, an assignee...) and whether it is chosen. */
class EnquiryFilter() : JsonParcelable() {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    /** The value the list request sends for it. */
    @SerializedName("value")
    var value: String? = null

    @SerializedName("isSelected")
    var isSelected: Boolean = false

    constructor(id: Int, name: String?, value: String?, isSelected: Boolean) : this() {
        this.id = id
        this.name = name
        this.value = value
        this.isSelected = isSelected
    }

    companion object {
        @JvmField
        val CREATOR = creator(EnquiryFilter::class.java)
    }
}
