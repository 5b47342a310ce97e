package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/** A course that a live class is scheduled for, as the backend lists it. */
data class Course(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("subscribers") val subscribers: Int? = null
)
