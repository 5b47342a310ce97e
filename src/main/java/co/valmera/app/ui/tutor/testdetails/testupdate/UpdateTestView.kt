package co.valmera.app.ui.tutor.testdetails.testupdate

/** The edit-test screen as its presenter sees it. */
interface UpdateTestView {

    fun showLoading()

    fun hideLoading()

    fun showErrorMessage(message: String?)

    /** The test was saved; time is its new start (offline) or end (online) in server form. */
    fun finishWithTestTime(time: String)

    fun logScreenView()
}
