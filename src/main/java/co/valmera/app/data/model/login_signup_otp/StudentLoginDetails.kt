package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.UserBaseModel

import com.google.gson.annotations.SerializedName

/** What a login returns for a student: the user, student id and linked parents. */
class StudentLoginDetails {
    @SerializedName("user")
    var user: UserBaseModel? = null

    @SerializedName("studentId")
    var studentId: Int? = null

    @SerializedName("parents")
    var parents: ArrayList<UserBaseModel>? = null
}
