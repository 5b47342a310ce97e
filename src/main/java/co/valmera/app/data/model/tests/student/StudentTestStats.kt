package co.valmera.app.data.model.tests.student

import co.valmera.app.data.model.tests.TestSections

/**
 * One attempt of a test by a student: marks scored (null when absent) out of the maximum, rank
 * (0: none), the highest marks, grades, times in seconds, the solution's address and the sections.
 */
class StudentTestStats {
    var scoredMarks: Double? = null
    var maxMarks: Double? = null
    var maxScoredMarks: Double? = null
    var rank: Int = 0
    var studentObtainedGrade: String? = null
    var avgGrade: String? = null
    var studentTimeTaken: String? = null
    var avgTimeTaken: String? = null
    var solutionUrl: String? = null
    var sectionsList: ArrayList<TestSections>? = null
}
