package co.valmera.app.ui.screens.tests

import co.valmera.app.data.model.tests.stats.BatchStats

/** A batch test's details screen as its presenter sees it. */
interface TestDetailsView {

    fun showLoading()

    fun hideLoading()

    /** A failed call's message; null shows the generic one. */
    fun showErrorMessage(message: String?)

    fun onStatsLoaded(batchStats: BatchStats)

    fun onStatsError()

    fun getBatchStats(): BatchStats?

    fun refreshTestDetails()

    fun openEditMarks()

    fun canEditTest(): Boolean

    fun canEditMarks(): Boolean

    /** The marks were saved; isOnline tells whether the students are told by SMS. */
    fun onMarksUploaded(isOnline: Boolean)

    fun onTestDeleted()

    fun trackTestDelete()

    fun trackOfflineMarksEdit()

    fun trackOfflineMarksUpload()
}
