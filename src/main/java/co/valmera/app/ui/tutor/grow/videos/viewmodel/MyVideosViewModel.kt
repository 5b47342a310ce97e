package co.valmera.app.ui.tutor.grow.videos.viewmodel

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.grow.videos.MyVideosTemplatesModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.grow.GrowApi
import co.valmera.app.ui.tutor.grow.GrowDownloads
import co.valmera.app.ui.tutor.grow.GrowPermissions
import com.google.gson.JsonObject

/** My generated videos, a page at a time, and their deletion. */
class MyVideosViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    /** The course whose videos are listed; id 0 lists the videos of all courses. */
    class Course(val id: Int, val name: String?)

    val videoListResult = MutableLiveData<Resource<MyVideosTemplatesModel>>()
    val deleteResult = MutableLiveData<Resource<BaseResponseModel>>()

    var selectedCourse: Course = Course(0, null)
    private var page = 0
    private var hasNext = true
    private var loading = false

    fun isCourseSelected(): Boolean = selectedCourse.id >= 0

    fun isLoading(): Boolean = loading

    fun hasNextPage(): Boolean = hasNext

    /** The first page when reset is true, else the page after the last one loaded. */
    fun fetchVideos(reset: Boolean) {
        val nextPage = if (reset) 1 else page + 1
        loading = true
        dataManager.api(GrowApi::class.java)
            .myVideos(dataManager.bearer(), nextPage, selectedCourse.id.takeIf { it > 0 })
            .map { it.apply { toClear = reset } }
            .doOnSuccess { page = nextPage; hasNext = it.list?.hasNextPage == true }
            .doFinally { loading = false }
            .into(videoListResult)
    }

    fun deleteVideo(videoId: String) {
        val body = JsonObject().apply { addProperty("videoId", videoId) }
        dataManager.api(GrowApi::class.java).deleteVideo(dataManager.bearer(), body).into(deleteResult)
    }

    fun getPermissionRequests(vararg permissions: String): Array<String> = GrowPermissions.needed(*permissions)

    /** 0 while the title's file goes by the plain title, else the number its file name carries. */
    fun getDownloadStatus(title: String): Int = GrowDownloads.count(title)

    /** Moves the title on to its next file name, after a file of the current one could not be written. */
    fun resetDownloadStatus(title: String) = GrowDownloads.next(title)
}
