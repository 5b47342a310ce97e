/*
 * Requests the course's updates tab through CourseTabListFragment and lists the item names; taps
 * do nothing since onItemClicked is not overridden.
 */
package co.valmera.app.ui.common.store.course.updates

import co.valmera.app.ui.common.store.course.CourseTabListFragment
import co.valmera.app.ui.common.store.course.CourseTabListFragment.Companion.withCourse

/** A course's updates: what was added to it, newest first. */
class BatchUpdatesFragment : CourseTabListFragment() {

    interface Listener {
        fun selectContentTab()
    }

    /**
     * The tab name sent to tabItems.
     */
    override val tab = "updates"

    companion object {
        fun newInstance(courseId: Int, courseName: String) = BatchUpdatesFragment().withCourse(courseId)
    }
}
