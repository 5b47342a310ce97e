package co.valmera.app.ui.tutor.batchdetails.homework.selectStudent

import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel

/** What the student picker shows: a batch's students, a homework's submitters, an approval done. */
interface HomeworkStudentView {
    fun showLoading()
    fun hideLoading()
    fun showErrorMessage(message: String?)

    /** isReplace is true for a first page or a new search, false for a page to append. */
    fun onStudentDetailsLoaded(isReplace: Boolean, studentReportModel: AssignmentStudentDetailsModel?)

    fun onStudentsLoaded(isReplace: Boolean, studentBaseModelList: ArrayList<StudentBaseModel>)

    fun onSubmitSuccess()
}
