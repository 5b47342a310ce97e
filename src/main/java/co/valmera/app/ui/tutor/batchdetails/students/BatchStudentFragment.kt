/*
 * A CourseTabListFragment fixed to its "students" tab; newInstance builds one and gives it the
 * course id through withCourse.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import co.valmera.app.ui.common.store.course.CourseTabListFragment
import co.valmera.app.ui.common.store.course.CourseTabListFragment.Companion.withCourse

/** A course's students. */
class BatchStudentFragment : CourseTabListFragment() {

    override val tab = "students"

    companion object {
        fun newInstance(isOnlineCourse: Boolean, courseId: Int, batchCode: String?) = BatchStudentFragment().withCourse(courseId)
    }
}
