package co.valmera.app.ui.common.chatV2.selectrecipient

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData

/** The recipients screen as its presenter sees it. */
interface RecipientView {
    fun showLoading()
    fun hideLoading()
    fun showErrorMessage(message: String?)

    /** A page of people; selectedCount is how many there are in all, maxRecipients -1 for no limit. */
    fun onRecipientsLoaded(clearList: Boolean, users: ArrayList<ChatUser>, selectedCount: Int, maxRecipients: Int, isReload: Boolean)

    fun onFilterLoaded(reset: Boolean, data: FiltersData)

    /** The participants were added to the group. */
    fun finishWithResult()
}
