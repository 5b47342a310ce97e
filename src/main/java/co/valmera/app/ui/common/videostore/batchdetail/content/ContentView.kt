package co.valmera.app.ui.common.videostore.batchdetail.content

import co.valmera.app.data.model.videostore.content.ContentBaseModel

/** The screen holding a course's content folders: the folder or item picked opens there, and a locked one starts the checkout. */
interface ContentView {
    fun onFolderSelected(folderId: Int, amount: Long, courseId: Int, folderName: String)
    fun onContentSelected(folderId: Int, contentModel: ContentBaseModel?, amount: Long, title: String)
    fun startCheckout(from: String, skipRedirection: Boolean)
    fun showStateDialog()
    fun getAmount(): Long
    fun isPurchased(): Boolean
    fun isPurchasedViaInstallment(): Boolean
    fun hasInstallmentAlert(): Boolean
    fun onShowInstallmentAlert()
    fun closeActivity()
    fun logEvent(eventName: String, sendTransition: Boolean)
}
