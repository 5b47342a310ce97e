package co.valmera.app.ui.common.test.answersheet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Submits a subjective test's uploaded answer-sheet pages; the answer is the link to follow next. */
class UploadAnswerSheetViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    /** The test being answered, as the submission names it. */
    class CurrentTest(var testId: Int? = null, var type: String = "SUBJECTIVE")

    val currentTest = CurrentTest()

    private val result = MutableLiveData<Resource<DeeplinkModel>>()
    val uploadResult: LiveData<Resource<DeeplinkModel>> = result

    /** The permissions a pick or a photo asks for, in the order the screen names them. */
    fun checkPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /** Sends the urls of the uploaded pages, in their order on the screen. */
    fun uploadAttachments(attachments: List<Attachment>, testId: Int, studentTestId: Int, contentId: Int) {
        currentTest.testId = testId
        val body = JsonObject().apply {
            addProperty("testId", testId)
            addProperty("studentTestId", studentTestId)
            addProperty("contentId", contentId)
            add("pages", JsonArray().apply { attachments.forEach { add(it.url) } })
        }
        dataManager.api(AnswerSheetApi::class.java).submit(dataManager.bearer(), body)
            .map { it.data ?: DeeplinkModel() }
            .into(result)
    }
}
