package co.valmera.app.data.model.batchV2

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The answer of a tutor's batch listing: one page of batches and the counts of each kind. */
class BatchesListingModel : BaseResponseModel() {
    @SerializedName("data")
    var data: TotalBatchesNew? = null

    /** One page of batches, with how many active and archived batches the search matches in all. */
    data class TotalBatchesNew(
        @SerializedName("batchList") val batchList: List<BatchNew>? = null,
        @SerializedName("totalBatchesCount") val totalBatchesCount: Int? = null,
        @SerializedName("archivedBatchesCount") val archivedBatchesCount: Int? = null
    )

    /** A batch as the listing shows it. */
    data class BatchNew(
        @SerializedName("batchCode") val batchCode: String? = null,
        @SerializedName("batchName") val batchName: String? = null,
        @SerializedName("subject") val subject: String? = null,
        @SerializedName("tutorName") val tutorName: String? = null,
        @SerializedName("studentCount") val studentCount: Int = 0,
        @SerializedName("isArchived") val isArchived: Boolean = false
    )
}
