package co.valmera.app.data.model.tests.stats

import android.os.Parcelable
import co.valmera.app.data.model.base.JsonParcelable
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections

/**
 * A batch test's results as the backend works them out: maximum marks (0 until set) and sections,
 * how many students it is set for and how many appeared, their average and highest marks, one
 * page of students' marks with ranks, and whether the test can still be edited.
 */
class BatchStats : JsonParcelable() {
    var batchTestId: Int = 0
    var maxMarks: Double = 0.0
    var totalStudents: Int = 0
    var appearedStudents: Int = 0
    var absentStudents: Int = 0
    var averageMarks: Double = 0.0
    var highestMarks: Double = 0.0
    var topperName: String? = null
    var hasMore: Boolean = false

    @get:JvmName("getIsEditable")
    var isEditable: Int = 0

    @get:JvmName("getIsAllSelected")
    var isAllSelected: Int = 1

    @get:JvmName("getIsSectionsEnabled")
    var isSectionsEnabled: Int = 0
    var testSections: ArrayList<TestSections>? = null
    var selectedStudentsIds: ArrayList<Int>? = null
    var unselectedStudentsIds: ArrayList<Int>? = null
    var students: ArrayList<StudentMarks> = arrayListOf()
    var testDetails: TestDetails? = null

    /** A practice test's paper: question count, marks per answer and the paper's files. */
    class TestDetails {
        var batchId: Int = 0
        var testId: Int = 0
        var numberOfQuestions: Int = 0
        var marks: Marks? = null
        var practiceTestUrls: ArrayList<Attachment>? = null
    }

    class Marks {
        var positive: Float = 0f
        var negative: Float = 0f
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BatchStats> = creator(BatchStats::class.java)
    }
}
