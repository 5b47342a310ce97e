/*
 * Holds the template or my-video item the screen sets, and sends the template form and delete
 * results to LiveData the screen observes. Download names and permissions pass straight to
 * GrowDownloads and GrowPermissions, so counts are shared with the other grow screens for the
 * app's run.
 */
package co.valmera.app.ui.tutor.grow.videos.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.grow.GrowApi
import co.valmera.app.ui.tutor.grow.GrowDownloads
import co.valmera.app.ui.tutor.grow.GrowPermissions
import com.google.gson.JsonObject

/** The grow video player's data: a template or one of my videos, its template form and its deletion. */
class GrowVideoPlayViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    /** Whether the screen waits for the backend; the screen's progress follows it. */
    class LoadingView {
        /**
         * Starts false; setLoading sets the value directly, so it must be called on the main
         * thread.
         */
        val loading = MutableLiveData(false)
        fun setLoading(isLoading: Boolean) {
            loading.value = isLoading
        }
    }

    private val loadingView = LoadingView()
    /**
     * Kept mutable and private, handed out read-only below so only this model posts results.
     */
    private val templateForm = MutableLiveData<Resource<GrowVideoTemplateFormModel>>()
    private val deleteVideo = MutableLiveData<Resource<BaseResponseModel>>()
    private var videoTemplate: VideoTemplate? = null
    private var myVideoData: MyVideoTemplateModel? = null

    fun getLoadingView(): LoadingView = loadingView
    fun getTemplateFormLiveData(): LiveData<Resource<GrowVideoTemplateFormModel>> = templateForm
    fun getDeleteVideoLiveData(): LiveData<Resource<BaseResponseModel>> = deleteVideo

    fun getVideoTemplate(): VideoTemplate? = videoTemplate
    fun setVideoTemplate(template: VideoTemplate?) {
        videoTemplate = template
    }

    fun getMyVideoData(): MyVideoTemplateModel? = myVideoData
    fun setMyVideoData(data: MyVideoTemplateModel?) {
        myVideoData = data
    }

    fun isTutor(): Boolean = dataManager.userType == "TUTOR"

    /**
     * Retrofit leaves a null courseId or batchId out of the query.
     */
    fun fetchTemplateForm(templateId: Int, courseId: Int?, batchId: Int?) {
        dataManager.api(GrowApi::class.java).templateForm(dataManager.bearer(), templateId, courseId, batchId).into(templateForm)
    }

    fun deleteVideo(videoId: String) {
        val body = JsonObject().apply { addProperty("videoId", videoId) }
        dataManager.api(GrowApi::class.java).deleteVideo(dataManager.bearer(), body).into(deleteVideo)
    }

    fun getPermissionRequests(vararg permissions: String): Array<String> = GrowPermissions.needed(*permissions)

    /**
     * 0 means the plain title; each incrementDownloadCount for that title adds one, so two give 2.
     */
    fun getDownloadCount(title: String): Int = GrowDownloads.count(title)

    fun incrementDownloadCount(title: String) = GrowDownloads.next(title)
}
