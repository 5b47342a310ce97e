package co.valmera.app.data.model.tests

/** A named part of a test with its maximum marks; a student's marks in it when the list is a student's. */
class TestSections {
    var id: Int? = null
    var name: String? = null
    var maxMarks: Int? = null
    var marks: Double? = null
}
