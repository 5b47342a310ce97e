package co.valmera.app.ui.shared.batch.list

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** A home list call's answer: the server's message and its data. */
class HomeDataResponse<T> : BaseResponseModel() {
    @SerializedName("data")
    var data: T? = null
}

/** A batch as the home lists show it. */
data class HomeBatch(
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("subject") val subject: String? = null,
    @SerializedName("tutorName") val tutorName: String? = null,
    @SerializedName("studentCount") val studentCount: Int = 0
)

/** A weekly class of a batch; weekday is ISO (Monday 1 to Sunday 7), times are "HH:mm". */
data class HomeClass(
    @SerializedName("batchCode") val batchCode: String? = null,
    @SerializedName("batchName") val batchName: String? = null,
    @SerializedName("weekday") val weekday: Int = 0,
    @SerializedName("startTime") val startTime: String? = null,
    @SerializedName("endTime") val endTime: String? = null,
    @SerializedName("topic") val topic: String? = null
)

/** A conversation of the signed-in user: who it is with and its last message. */
data class HomeConversation(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("lastMessage") val lastMessage: String? = null,
    @SerializedName("lastMessageAt") val lastMessageAt: String? = null
)

/** Someone the signed-in user may start a chat with. */
data class HomeContact(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("role") val role: String? = null
)

/** A tutor's counts. */
data class TutorDashboard(
    @SerializedName("batches") val batches: Int = 0,
    @SerializedName("students") val students: Int = 0,
    @SerializedName("joinRequests") val joinRequests: Int = 0,
    @SerializedName("classesPerWeek") val classesPerWeek: Int = 0
)

/** A student's counts (a parent's child's). */
data class StudentDashboard(
    @SerializedName("batches") val batches: Int = 0,
    @SerializedName("classesPerWeek") val classesPerWeek: Int = 0,
    @SerializedName("present") val present: Int = 0,
    @SerializedName("absent") val absent: Int = 0
)

/** One class a student was marked for; status "PRESENT" or "ABSENT". */
data class AttendanceRecord(
    @SerializedName("batchCode") val batchCode: String? = null,
    @SerializedName("batchName") val batchName: String? = null,
    @SerializedName("studentName") val studentName: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("status") val status: String? = null
)

/** A student of a batch, or one asking to join it. */
data class BatchStudent(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("mobile") val mobile: String? = null
)

/** How many join requests were taken in. */
data class AcceptedRequests(@SerializedName("accepted") val accepted: Int = 0)
