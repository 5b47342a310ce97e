package co.valmera.app.ui.tutor.enquiry.create

import co.valmera.app.ui.base.Selectable

/** The add-enquiry and assign-lead screens as their presenter sees them. */
interface EnquiryView {

    fun showLoading()

    fun hideLoading()

    /** A failed call's message; null shows the generic one. */
    fun showErrorMessage(message: String?)

    /** The enquiry is saved (or the leads assigned): the screen closes with RESULT_OK. */
    fun finishWithResult()

    /** The items to pick from (the assignees). */
    fun onItemsLoaded(items: ArrayList<out Selectable>)
}
