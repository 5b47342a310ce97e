package co.valmera.app.ui.common.videostore.recommendCourse

/** The recommend-course screen as its presenter sees it. */
interface RecommendView {

    fun showLoading()

    fun hideLoading()

    fun showToast(message: String?)

    fun showToast(resId: Int)

    /** A failed call's message; the screen shows it and closes. */
    fun showError(errorMessage: String)

    /** The recommendation was sent. */
    fun finishScreen()
}
