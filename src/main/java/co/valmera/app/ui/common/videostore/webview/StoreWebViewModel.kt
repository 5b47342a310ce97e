package co.valmera.app.ui.common.videostore.webview

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * What the store page's bridge keeps between calls: the course and content open, each content's
 * download state and the files downloaded, which the page is told about as they change.
 */
class StoreWebViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    private val fileDownloadProgress = MutableLiveData<String?>()
    private val offlineDownloadList = MutableLiveData<JsonArray?>()
    private val accessTokenUpdate = MutableLiveData<Boolean?>()
    private val states = HashMap<String, Int>()
    private val downloaded = JsonArray()
    private var courseId: String? = null
    private var currentContentId: String? = null
    private var refreshRequired = false

    fun getAccessToken(): String? = dataManager.authToken

    /** What the page is asked with: the session's token, by which the store knows the user. */
    fun getPageHeaders(): Map<String, String> = dataManager.bearer()?.let { mapOf("Authorization" to it) }.orEmpty()

    fun getAccessTokenUpdate() = accessTokenUpdate

    fun getFileDownloadProgress() = fileDownloadProgress

    fun getOfflineDownloadList() = offlineDownloadList

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.organizationDetails

    fun isOfflineDownloadEnabled(): Boolean = true

    fun setCourseId(courseId: String?) {
        this.courseId = courseId
    }

    fun setCurrentContentId(contentId: String?) {
        currentContentId = contentId
    }

    fun setRefreshRequired(required: Boolean) {
        refreshRequired = required
    }

    fun isRefreshRequired(): Boolean = refreshRequired

    /** The page went back from its first page: the content open is closed. */
    fun handleBackPressedFromWeb() {
        currentContentId = null
    }

    /** -1 when the content was never downloaded here, else its status (3 downloaded). */
    fun getDownloadState(contentId: String): Int = states[contentId] ?: -1

    fun updateContent(content: ContentBaseModel) {
        states[content.id.toString()] = content.status ?: 0
    }

    fun saveDownloadedFile(content: ContentBaseModel, path: String?) {
        updateContent(content)
        downloaded.add(JsonObject().apply {
            addProperty("id", content.id)
            addProperty("name", content.name)
            addProperty("path", path)
        })
        offlineDownloadList.value = downloaded.deepCopy()
    }

    /** The content last opened, for the page to mark as seen. */
    fun onContentOpened(courseId: Int?, contentId: Int, type: String?) {
        currentContentId = contentId.toString()
        fileDownloadProgress.value = JsonObject().apply {
            addProperty("courseId", courseId)
            addProperty("opened", contentId)
            addProperty("type", type)
        }.toString()
    }

    fun getCurrentContentId(): String? = currentContentId

    fun getDownloadProgressJson(id: Int, url: String?, state: Int, progress: Int) = JsonObject().apply {
        addProperty("id", id)
        addProperty("url", url)
        addProperty("state", state)
        addProperty("progress", progress)
    }
}
