package co.valmera.app.ui.tutor.createtest

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** The test wizard as its presenter sees it. */
interface CreateTestView {

    fun showLoading()

    fun hideLoading()

    fun showErrorMessage(message: String?)

    /** The batch's subjects: none, one (the subject step is skipped) or several. */
    fun setSubjects(list: ArrayList<NameId>)

    fun setBatchList(batches: ArrayList<BatchBaseModel>)

    fun setSelectedBatch(selectedBatch: BatchBaseModel)

    fun setTestType(testType: Int)

    fun checkFacultyAccess(batchSettings: BatchSettingsModel.BatchSettings)

    fun trackTestCreated(test: TestBaseModel)

    fun onTestCreated(createdTest: TestBaseModel, data: AppSharingData?)
}
