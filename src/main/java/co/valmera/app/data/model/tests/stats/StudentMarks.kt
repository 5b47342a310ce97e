package co.valmera.app.data.model.tests.stats

/** One student's result in a batch test: marks (null until given), present or absent, rank among those present. */
class StudentMarks {
    var studentId: Int = 0
    var studentName: String? = null
    var marks: Double? = null

    @get:JvmName("getIsPresent")
    @set:JvmName("setIsPresent")
    var isPresent: Int = 1
    var rank: Int = 0
}
