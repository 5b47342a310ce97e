/*
 * Lists a course's announcements through CourseTabListFragment under the "announcements" tab. The
 * refresh hooks each reload the list. A tap turns the row's JSON into a NoticeHistoryItem for the
 * hosting activity.
 */
package co.valmera.app.ui.tutor.batch.notices.list

import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.common.store.course.CourseTabListFragment
import co.valmera.app.ui.common.store.course.CourseTabListFragment.Companion.withCourse
import com.google.gson.JsonObject

/** A course's announcements; one tapped opens through the listener. */
class BatchAnnouncementsFragment : CourseTabListFragment() {

    interface Listener {
        fun openAnnouncement(noticeItem: NoticeHistoryItem?)
    }

    override val tab = "announcements"

    /**
     * All three hooks reload the whole tab.
     */
    fun refreshAnnouncements() = loadData()

    fun onNoticeUpdated() = loadData()

    fun onNoticeAdded() = loadData()

    override fun onItemClicked(item: JsonObject) {
        // "id" must be present, or asInt fails. "name" becomes the title, and a missing name or
        // message stays null.
        val notice = NoticeHistoryItem().apply {
            id = item.get("id").asInt
            title = item.get("name")?.asString
            message = item.get("message")?.asString
        }
        (activity as? Listener)?.openAnnouncement(notice)
    }

    companion object {
        /**
         * Only courseId reaches the fragment, through withCourse.
         */
        fun newInstance(isOnlineCourse: Boolean, courseId: Int) = BatchAnnouncementsFragment().withCourse(courseId)
    }
}
