/*
 * Defines what the group presenter calls back into: loading and error display, the results of
 * participant paging and changes, and the Activity-like calls it needs to open a new chat and
 * close. showSuccess has a default that shows a short toast through getContext, so implementers
 * need not write one.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Context
import android.content.Intent
import android.widget.Toast
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel

/** The group screen as its presenter sees it. */
interface ParticipantsView {
    fun showLoading()
    fun hideLoading()
    fun showErrorMessage(message: String?)
    fun showSuccess(message: String) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show()
    }
    fun onParticipantsLoaded(data: ParticipantsResponseModel, clearPrevious: Boolean, filteredParticipantsList: ArrayList<ChatUser>)
    fun onParticipantsUpdated()
    fun onGroupNameUpdated(name: String)
    fun onConversationDeleted(conversationId: String)

    /** The group was created: the screen opens it and closes. */
    fun getContext(): Context
    fun startActivity(intent: Intent)
    fun setResult(resultCode: Int, data: Intent)
    fun finish()
}
