package co.valmera.app.data.model.base

import android.os.Parcelable

/**
 * A batch test as lists and screens pass it on: its batch, kind (AppConstants.TestType and
 * OnlineTestType), subject and chapter, times (server format), attempts, result and SMS settings,
 * and the students it is set for. It goes into intents as its JSON.
 */
class TestBaseModel : JsonParcelable() {
    var batchTestId: Int = 0
    var batchId: Int = 0
    var batchCode: String? = null
    var batchName: String? = null
    var testName: String? = null
    var testType: Int = 0
    var onlineTestType: Int = 0
    var userId: Int = 0
    var tutorName: String? = null
    var subjectId: Int = 0
    var subjectName: String? = null
    var chapterId: Int = 0
    var chapterName: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var resultTime: String? = null
    var resultCheck: Int = 0
    var resultSMS: Int = 0
    var sendSMS: Boolean = false
    var numberOfAttempts: Long = 1

    @get:JvmName("getIsAttempted")
    @set:JvmName("setIsAttempted")
    var isAttempted: Int = 0

    @get:JvmName("getIsAllSelected")
    @set:JvmName("setIsAllSelected")
    var isAllSelected: Int = 1
    var selectedIds: ArrayList<Int>? = null
    var unselectedIds: ArrayList<Int>? = null

    /** The chapter's topics an online test covers. */
    var topicIds: ArrayList<Int>? = null

    /** A practice test's paper (uploaded files' urls), marking and, from the question bank, the range of questions. */
    var attachmentUrls: ArrayList<String>? = null
    var totalMarks: Double? = null
    var negativeMarks: Double? = null
    var partialMarks: Double? = null
    var questionCount: Int? = null
    var questionRange: ArrayList<Int>? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TestBaseModel> = creator(TestBaseModel::class.java)
    }
}
