package co.valmera.app.ui.tutor.enquiry.list

import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.enquiry.EnquiryListModel

/** The enquiry list as its presenter sees it. */
interface EnquiriesView {

    fun showRefreshing()

    fun hideRefreshing()

    /** False while a pull to refresh is running. */
    fun isNotRefreshing(): Boolean

    fun onTutorsFetched(getTutorsModel: GetTutorsModel)

    /** One page more: the screen appends it. */
    fun onEnquiriesFetched(enquiriesModel: EnquiryListModel)

    /** A failed call's message; null shows the generic one. */
    fun showErrorMessage(message: String?)
}
