package co.valmera.app.data.model.tests.student

/** A student's result in a test: marks out of the maximum, rank among those who appeared. */
class StudentTestStatsv2 {
    var marks: Double? = null
    var maxMarks: Double = 0.0
    var rank: Int = 0
    var appearedStudents: Int = 0
}
