package co.valmera.app.data.model.studentprofile

import com.google.gson.annotations.SerializedName

/** Who a user in a live class is: id, name, picture, and whether the user attends from the web (1). */
class MetaData {
    @SerializedName("userId") var userId: Int? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("imageUrl") var imageUrl: String? = null
    @SerializedName("isHostedOnWeb") var isHostedOnWeb: Int? = null
}
