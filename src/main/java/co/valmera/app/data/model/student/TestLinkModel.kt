package co.valmera.app.data.model.student

/** The link a student opens an online test at. */
class TestLinkModel {
    var data: TestLink? = null

    class TestLink {
        var url: String? = null

        /** Who hosts the test (AppConstants.OnlineTestType); a content-server test opens natively unless isNative is NO. */
        var onlineTestType: Int = 0
        @get:JvmName("getIsNative")
        var isNative: Int? = null
        var testId: Int = 0
        var cmsAccessToken: String? = null
    }
}
