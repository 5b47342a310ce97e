package co.valmera.app.ui.tutor.batchdetails.homework.studenthw

import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.homework.HomeworkAssignment

/** What a tutor sees of one student's homework: the submission, a saved status, a reminder sent. */
interface HomeworkStudentView {
    fun showLoading()
    fun hideLoading()
    fun showErrorMessage(message: String?)
    fun showMessage(message: String?)

    fun studentDetailLoaded(studentHomework: AssignmentStudentDetail?)

    fun onStatusSaved()

    /** The reminder went out. */
    fun onSaveSuccess()

    /** The batch's homeworks with each student's submission. */
    fun onAssignmentsLoaded(assignments: ArrayList<HomeworkAssignment>) {}
}
