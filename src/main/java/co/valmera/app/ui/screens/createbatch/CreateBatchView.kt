package co.valmera.app.ui.screens.createbatch

import co.valmera.app.data.model.base.BatchBaseModel

/** The batch creation screen, as its presenter sees it. */
interface CreateBatchView {
    /** fromTutorStudentScreen: the batch was made for a screen that waits for its code. */
    fun onBatchCreated(batchBaseModel: BatchBaseModel, fromTutorStudentScreen: Boolean)

    fun trackScreenOpened()

    fun showErrorMessage(message: String?)

    fun showLoading()

    fun hideLoading()
}
