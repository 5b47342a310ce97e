package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel

import com.google.gson.annotations.SerializedName

/** What a login returns for a parent: the user, parent id and linked children. */
class ParentLoginDetails {
    @SerializedName("user")
    var user: UserBaseModel? = null

    @SerializedName("parentId")
    var parentId: Int? = null

    @SerializedName("children")
    var children: ArrayList<StudentBaseModel> = ArrayList()
}
