/*
 * Carries a single, non-null hand-raise status string that Gson reads from and writes to the
 * "handraiseStatus" JSON key.
 */
package co.valmera.app.data.model.hms

import com.google.gson.annotations.SerializedName

data class HmsStudentMetaData(
    @SerializedName("handraiseStatus")
    val handraiseStatus: String
)
