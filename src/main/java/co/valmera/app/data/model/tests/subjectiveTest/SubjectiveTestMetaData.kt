package co.valmera.app.data.model.tests.subjectiveTest

import com.google.gson.annotations.SerializedName

/** Which attempt of a subjective test an answer sheet belongs to, as the test page passes it on. */
class SubjectiveTestMetaData {
    @SerializedName("testId")
    var testId: Int? = null

    @SerializedName("studentTestId")
    var studentTestId: Int? = null

    @SerializedName("contentId")
    var contentId: Int? = null

    @SerializedName("testName")
    var testName: String? = null
}
