/*
 * Lists a course's live classes by reusing the course tab list with the "live" tab. newInstance
 * hands the course id to the shared setup through withCourse.
 */
package co.valmera.app.ui.common.live

import co.valmera.app.ui.common.store.course.CourseTabListFragment
import co.valmera.app.ui.common.store.course.CourseTabListFragment.Companion.withCourse

/** A course's live classes, upcoming first. */
class LiveClassesFragment : CourseTabListFragment() {

    override val tab = "live"

    companion object {
        fun newInstance(courseId: Int, courseType: Int) = LiveClassesFragment().withCourse(courseId)
    }
}
