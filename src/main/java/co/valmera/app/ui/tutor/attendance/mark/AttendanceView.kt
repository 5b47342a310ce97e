package co.valmera.app.ui.tutor.attendance.mark

/** The attendance list, as AttendancePresenter talks to it. */
interface AttendanceView {
    fun onErrorMessage(message: String)
    fun onRemarkUpdated()
}
