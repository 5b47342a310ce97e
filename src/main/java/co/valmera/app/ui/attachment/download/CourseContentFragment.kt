/*
 * Shows one folder of a course's content and acts on taps. Locked items start a checkout on the
 * host screen, subjective tests open the answer-sheet upload, and folders are passed to the
 * hosting activity. Other items are downloaded. A video first gets a playable address, fetched
 * from the backend when its host flag is set, and then ContentDownloadPresenter starts the
 * player's download and records it offline. Other files go through the attachment downloader,
 * whose callbacks feed PdfDownloadListener. The pending video-address request is kept so
 * onDestroyView can dispose it.
 */
package co.valmera.app.ui.attachment.download

import android.content.Intent
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.offline.OfflineContentStore
import co.valmera.app.ui.common.offline.player.PlayerApi
import co.valmera.app.ui.common.store.course.CourseTabListFragment
import co.valmera.app.ui.common.store.course.CourseTabListFragment.Companion.withCourse
import co.valmera.app.ui.common.store.course.content.CourseContentListener
import co.valmera.app.ui.common.store.course.overview.CourseOverviewListener
import co.valmera.app.ui.common.utils.download.AttachmentDownloadListener
import co.valmera.app.ui.common.utils.isFlagSet
import co.valmera.app.ui.common.videostore.batchdetail.content.ContentView
import co.valmera.app.ui.common.videostore.subjectiveTest.UploadAnswerSheetActivity
import co.valmera.app.ui.common.videostore.webview.downloadAttachment
import co.valmera.app.utils.AudioFileHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * A course's content: the folders and files of one folder (-1: the top); a folder opens through the
 * listener, a file is downloaded for offline use (a PDF, then opened, through PdfDownloadListener).
 */
class CourseContentFragment : CourseTabListFragment(), ContentHost {

    override val tab = "content"

    /**
     * A missing argument and a stored -1 both read as null, so getContainerId falls back to the
     * course id.
     */
    override val folderId: Int? get() = arguments?.getInt(ARG_FOLDER_ID, -1)?.takeIf { it != -1 }

    /**
     * Lazy, so requireContext is first called on the first download, when the fragment is
     * attached.
     */
    override val presenter: ContentDownloadPresenter by lazy { ContentDownloadPresenter(OfflineContentStore(requireContext())) }

    /**
     * The open folder if there is one, else the course itself; folder argument -1 with course 42
     * gives 42.
     */
    override fun getContainerId() = folderId ?: courseId

    /**
     * Holds the most recent video-address request so onDestroyView can cancel it; each new request
     * overwrites it.
     */
    private var videoCall: Disposable? = null

    fun onContentTabSelected() {
        // Loads only while isDataLoaded is still false, so re-selecting the tab does not refetch;
        // onDataRefreshed reloads every time.
        if (!isDataLoaded) loadData()
    }

    fun onDataRefreshed() = loadData()

    /**
     * A folder opens in the content screen (from a course's page, a new one); a locked item starts
     * the checkout there; a subjective test opens its answer sheet.
     */
    override fun onItemClicked(item: JsonObject) {
        val screen = activity
        // Checked before the type, so a locked folder or test also starts the checkout; a missing
        // field or any value other than 1 lets the tap through.
        if (item.get("isLocked")?.asInt == 1) {
            (screen as? ContentView)?.startCheckout("course_content", false)
            return
        }
        if (item.get("type")?.asString == "SUBJECTIVE_TEST") {
            // The test's ids and name are repacked into a JSON string extra; maxPages is sent as a
            // string, or null if the item has none.
            val details = JsonObject().apply {
                add("testId", item.get("testId"))
                add("studentTestId", item.get("studentTestId"))
                add("contentId", item.get("id"))
                add("testName", item.get("name"))
            }
            startActivity(Intent(requireContext(), UploadAnswerSheetActivity::class.java)
                .putExtra("FILES_COUNT", item.get("maxPages")?.asString).putExtra("TEST_DETAILS", details.toString()))
            return
        }
        // Anything that is not a folder, including an item with no type field, is downloaded, and
        // its courseId is replaced with this fragment's course.
        if (item.get("type")?.asString != "FOLDER") {
            download(Gson().fromJson(item, ContentBaseModel::class.java).apply { courseId = this@CourseContentFragment.courseId })
            return
        }
        val model = ContentBaseModel().apply {
            id = item.get("id").asInt
            name = item.get("name")?.asString
            type = "FOLDER"
        }
        // A host that is neither ContentView nor CourseContentListener ignores the tap; the amount
        // is 0 when the host is not a CourseOverviewListener.
        when (screen) {
            is ContentView -> screen.onFolderSelected(model.id, screen.getAmount(), courseId, model.name.orEmpty())
            is CourseContentListener ->
                screen.onUploadStarted(courseId, model, (screen as? CourseOverviewListener)?.amountOrZero() ?: 0L, model.name.orEmpty())
        }
    }

    /**
     * A video goes to the player's downloads at its playable address (asked of the backend when it
     * hosts the video); another file (a PDF) is downloaded into the app's files, which PdfDownloadListener keeps.
     */
    private fun download(model: ContentBaseModel) {
        val context = requireActivity()
        if (model.type == "VIDEO") {
            val dataManager = (context.application as ValmeraApplication).appComponent.dataManager()
            // When the host flag is set, the backend resolves the address and data.url of its
            // response is used; otherwise the model's url is used as is, or an empty string if it
            // is null.
            val address = if (model.host.isFlagSet()) dataManager.api(PlayerApi::class.java).videoUrl(dataManager.bearer(), model.id.toString(), model.url)
                .map { it.getAsJsonObject("data").get("url").asString } else Single.just(model.url.orEmpty())
            // The request runs on the io scheduler and its result arrives on the main thread. On
            // success the download starts and a toast is shown; on any failure download_failed is
            // shown.
            videoCall = address.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ url ->
                presenter.onVideoDownloadStarted(model, getContainerId(), url, (context.application as ValmeraApplication).mediaHelper)
                Toast.makeText(context, getString(R.string.downloading_file) + " " + model.name + "!", Toast.LENGTH_SHORT).show()
            }, { showMessage(R.string.download_failed) })
            return
        }
        val attachment = Attachment().apply {
            id = model.id
            url = model.url.orEmpty()
            fileName = model.name.orEmpty()
        }
        val listener = PdfDownloadListener(context, model, this, attachment)
        // Progress is ignored. A cancellation is reported to the listener as a failure, with the
        // file path passed as its message.
        AudioFileHelper.downloadAttachment(context, attachment, model.isAllowOutSideAppPdfDownload, object : AttachmentDownloadListener {
            override fun onProgress(id: Int, url: String, total: Long, downloaded: Long, percent: Int) {}
            override fun onFailure(id: Int, url: String, error: String?) = listener.onDownloadFailed(error.orEmpty())
            override fun onCancelled(id: Int, url: String, filePath: String?) = listener.onDownloadFailed(filePath.orEmpty())
            override fun onComplete(id: Int, url: String, filePath: String?) = listener.onDownloadSuccess(filePath.orEmpty())
        })
    }

    override fun onDestroyView() {
        // Disposed before the view goes away, so the address callback does not run after the view
        // is gone.
        videoCall?.dispose()
        super.onDestroyView()
    }

    companion object {
        /**
         * The argument key that folderId reads.
         */
        const val ARG_FOLDER_ID = "PARAM_FOLDER_ID"

        fun newInstance(folderId: Int, courseId: Int, freeContent: Int = -1) =
            CourseContentFragment().withCourse(courseId) { putInt(ARG_FOLDER_ID, folderId) }

        /** A folder's content; callers give the course in folderId's place. */
        fun newInstanceWithModel(courseId: Int, model: ContentBaseModel) =
            CourseContentFragment().withCourse(courseId) { putInt(ARG_FOLDER_ID, model.id) }
    }
}
