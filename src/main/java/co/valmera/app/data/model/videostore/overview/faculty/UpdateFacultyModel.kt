package co.valmera.app.data.model.videostore.overview.faculty

import com.google.gson.annotations.SerializedName

/** A faculty member kept (status 1) or removed (0). */
class UpdateFacultyModel(
    @SerializedName("id") val id: Int,
    @SerializedName("status") val status: Int
)
