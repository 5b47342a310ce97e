package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** A tutor whose enquiries the signed-in user may see: the user, or a tutor who made them a caretaker. */
class TutorBaseModel : JsonParcelable() {
    @SerializedName("tutorId")
    var tutorId: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    /** AppConstants.YesNo: whether the tutor's plan includes enquiries. */
    @SerializedName("premiumStatus")
    var premiumStatus: Int = 0

    companion object {
        @JvmField
        val CREATOR = creator(TutorBaseModel::class.java)
    }
}
