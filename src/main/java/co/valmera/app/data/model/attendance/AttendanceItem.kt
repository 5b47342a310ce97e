package co.valmera.app.data.model.attendance

import com.google.gson.annotations.SerializedName

/**
 * A student's mark for one class: present (1) or absent (0), the tutor's remark and the student's
 * rating and feedback. attendaceId is -1 until the class's attendance is saved.
 */
class AttendanceItem {
    var studentId: String? = null
    var name: String? = null
    @SerializedName("attendanceId")
    var attendaceId: Int = -1
    var present: Int = 1
    var remark: String? = null
    var rating: Float? = null
    var feedback: String? = null
}
