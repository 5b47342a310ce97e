/*
 * Gson fills this from JSON by serialized names. name, email and mobile default to "" when their
 * keys are absent.
 */
package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** The signed-in user's basic profile; type is the user-type value (tutor, student, parent, guest). */
class UserBaseModel {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String = ""

    @SerializedName("email")
    var email: String = ""

    @SerializedName("mobile")
    var mobile: String = ""

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("type")
    var type: Int? = null

    @SerializedName("bio")
    var bio: String? = null

    @SerializedName("dob")
    var dob: String? = null

    /**
     * Java callers see getIsRenewalPending() instead of the isRenewalPending() that the "is"
     * prefix would otherwise give.
     */
    @SerializedName("isRenewalPending")
    @get:JvmName("getIsRenewalPending")
    var isRenewalPending: Int? = null
}
