package co.valmera.app.data.model.enquiry

import co.valmera.app.data.model.base.JsonParcelable
import com.google.gson.annotations.SerializedName

/** A follow-up on an enquiry (a call, a demo class, a counselling session) and when it ends. */
class EnquiryActivity : JsonParcelable() {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("type")
    var type: String? = null

    /** ISO time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", in UTC. */
    @SerializedName("endTime")
    var endTime: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("notes")
    var notes: String? = null

    companion object {
        @JvmField
        val CREATOR = creator(EnquiryActivity::class.java)
    }
}
