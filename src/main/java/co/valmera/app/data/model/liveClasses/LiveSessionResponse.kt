package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/**
 * A saved live class as the edit form loads it. The old stack sends flags as 0/1 (isSchedule,
 * isWeb, showVideoOnWeb), the new one as booleans (isScheduled, canAttendFromWeb, showRecordingOnWeb).
 */
class LiveSessionResponse {
    @SerializedName("id") var id: Int? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("type") var type: Int? = null
    @SerializedName("entityId") var entityId: Int? = null
    @SerializedName("scheduleTime") var scheduleTime: String? = null
    @SerializedName("isSchedule") var isSchedule: Int? = null
    @SerializedName("isWeb") var isWeb: Int? = null
    @SerializedName("showVideoOnWeb") var showVideoOnWeb: Int? = null
    @SerializedName("isScheduled") var isScheduled: Boolean = false
    @SerializedName("canAttendFromWeb") var canAttendFromWeb: Boolean = false
    @SerializedName("showRecordingOnWeb") var showRecordingOnWeb: Boolean = false
    @SerializedName("expectedStudents") var expectedStudents: Int? = null
    @SerializedName("courses") var courses: ArrayList<Course>? = null
    @SerializedName("defaultAssignee") var defaultAssignee: AssigneeData? = null
}
