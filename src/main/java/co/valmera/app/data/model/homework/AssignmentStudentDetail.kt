package co.valmera.app.data.model.homework

import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.annotations.SerializedName

/**
 * One student's homework as the tutor reviews it: the answers he sent, when (submittedOn) against
 * the deadline (submissionDate), both in epoch millis, the status ("not submitted", "pending",
 * "submitted", "approved", "rejected") with its label and colour, and the tutor's remarks.
 */
class AssignmentStudentDetail {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("studentName")
    var studentName: String? = null

    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @SerializedName("answers")
    var answers: ArrayList<Attachment>? = null

    @SerializedName("submittedOn")
    var submittedOn: Long? = null

    @SerializedName("submissionDate")
    var submissionDate: Long? = null

    @SerializedName("tutorRemarks")
    var tutorRemarks: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("statusColor")
    var statusColor: String? = null

    @SerializedName("statusValueToShow")
    var statusValueToShow: String? = null

    /** 1 when a pending homework still shows the status controls. */
    @SerializedName("showOnPendingState")
    var showOnPendingState: Int = 0

    @SerializedName("remarksAttachments")
    var remarksAttachments: ArrayList<Attachment>? = null
}
