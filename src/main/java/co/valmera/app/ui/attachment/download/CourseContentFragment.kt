package co.valmera.app.ui.attachment.download

import android.content.Intent
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.store.course.CourseTabListFragment
import co.valmera.app.ui.common.store.course.CourseTabListFragment.Companion.withCourse
import co.valmera.app.ui.common.store.course.content.CourseContentListener
import co.valmera.app.ui.common.store.course.overview.CourseOverviewListener
import co.valmera.app.ui.common.videostore.batchdetail.content.ContentView
import co.valmera.app.ui.common.videostore.subjectiveTest.UploadAnswerSheetActivity
import com.google.gson.JsonObject

/** A course's content: the folders and files of one folder (-1: the top); a folder opens through the listener. */
class CourseContentFragment : CourseTabListFragment() {

    override val tab = "content"

    override val folderId: Int? get() = arguments?.getInt(ARG_FOLDER_ID, -1)?.takeIf { it != -1 }

    fun onContentTabSelected() {
        if (!isDataLoaded) loadData()
    }

    fun onDataRefreshed() = loadData()

    /**
     * A folder opens in the content screen (from a course's page, a new one); a locked item starts
     * the checkout there; a subjective test opens its answer sheet.
     */
    override fun onItemClicked(item: JsonObject) {
        val screen = activity
        if (item.get("isLocked")?.asInt == 1) {
            (screen as? ContentView)?.startCheckout("course_content", false)
            return
        }
        if (item.get("type")?.asString == "SUBJECTIVE_TEST") {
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
        if (item.get("type")?.asString != "FOLDER") return
        val model = ContentBaseModel().apply {
            id = item.get("id").asInt
            name = item.get("name")?.asString
            type = "FOLDER"
        }
        when (screen) {
            is ContentView -> screen.onFolderSelected(model.id, screen.getAmount(), courseId, model.name.orEmpty())
            is CourseContentListener ->
                screen.onUploadStarted(courseId, model, (screen as? CourseOverviewListener)?.amountOrZero() ?: 0L, model.name.orEmpty())
        }
    }

    companion object {
        const val ARG_FOLDER_ID = "PARAM_FOLDER_ID"

        fun newInstance(folderId: Int, courseId: Int, freeContent: Int = -1) =
            CourseContentFragment().withCourse(courseId) { putInt(ARG_FOLDER_ID, folderId) }

        /** A folder's content; callers give the course in folderId's place. */
        fun newInstanceWithModel(courseId: Int, model: ContentBaseModel) =
            CourseContentFragment().withCourse(courseId) { putInt(ARG_FOLDER_ID, model.id) }
    }
}
