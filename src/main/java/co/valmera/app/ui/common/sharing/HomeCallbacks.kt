package co.valmera.app.ui.common.sharing

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** What the tutor home's pages and sharing sheet ask of the tutor's home. */
interface HomeCallbacks {

    /** The org the tutor belongs to, or null before it is known. */
    fun getOrganizationDetails(): OrganizationDetails?

    /** The user asked for fresh data: the home refreshes what it shows of the user. */
    fun onRefreshRequested()
}
