package co.valmera.app.data.model.student

/** The link a student opens an online test at. */
class TestLinkModel {
    var data: TestLink? = null

    class TestLink {
        var url: String? = null
    }
}
