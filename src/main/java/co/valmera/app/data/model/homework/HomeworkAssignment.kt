package co.valmera.app.data.model.homework

import com.google.gson.annotations.SerializedName

/** A homework given to a batch (batchId, the batch's number) and each student's part in it. */
class HomeworkAssignment {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("batchId")
    var batchId: Int = 0

    @SerializedName("title")
    var title: String? = null

    @SerializedName("submissions")
    var submissions: ArrayList<AssignmentStudentDetail>? = null
}
