package co.valmera.app.data.model.enquiry

import co.valmera.app.data.model.base.JsonParcelable
import com.google.gson.annotations.SerializedName

/** An enquiry (lead): who asked, about what, where it came from, where it stands and who follows it up. */
class Enquiry : JsonParcelable() {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("email")
    var email: String? = null

    /** What the enquiry is about: a class or subject. */
    @SerializedName("subject")
    var subject: String? = null

    @SerializedName("source")
    var source: String? = null

    /** open, converted or closed. */
    @SerializedName("status")
    var status: String? = null

    @SerializedName("notes")
    var notes: String? = null

    @SerializedName("tutorId")
    var tutorId: Int = 0

    @SerializedName("assignedTo")
    var assignedTo: Int = 0

    @SerializedName("assignedToName")
    var assignedToName: String? = null

    @SerializedName("followUpType")
    var followUpType: String? = null

    @SerializedName("followUpDate")
    var followUpDate: String? = null

    @SerializedName("createdAt")
    var createdAt: String? = null

    @SerializedName("updatedAt")
    var updatedAt: String? = null

    companion object {
        @JvmField
        val CREATOR = creator(Enquiry::class.java)
    }
}
