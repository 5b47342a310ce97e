package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/** The tutor a live class is assigned to. */
data class AssigneeData(
    @SerializedName("userId") val userId: Int? = null,
    @SerializedName("name") val name: String? = null
)
