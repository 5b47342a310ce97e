package co.valmera.app.ui.tutor.enquiry.details

import co.valmera.app.data.model.enquiry.EnquiryActivity

/** An enquiry's details screen as its presenter sees it. */
interface ActivityView {

    fun showActivities(activities: ArrayList<EnquiryActivity>)

    /** A failed call's message; null shows the generic one. */
    fun showErrorMessage(message: String?)
}
