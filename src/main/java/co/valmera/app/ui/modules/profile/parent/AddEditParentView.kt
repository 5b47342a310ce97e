package co.valmera.app.ui.modules.profile.parent

/** The screen that adds or edits a student's parent. */
interface AddEditParentView {

    /** The parent was stored; the screen closes with RESULT_OK. */
    fun onParentSaved()

    /** The org's country code, which the stored number may start with. */
    fun getCountryCode(): String

    fun showLoading()

    fun hideLoading()

    fun showErrorMessage(message: String?)
}
