/*
 * Receives the model of a tapped store course row.
 */
package co.valmera.app.ui.common.store.courses

import co.valmera.app.data.model.videostore.course.CourseBaseModel

interface CourseClickListener {
    fun onCourseClicked(course: CourseBaseModel)
}
