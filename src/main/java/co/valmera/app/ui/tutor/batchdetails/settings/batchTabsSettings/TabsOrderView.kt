package co.valmera.app.ui.tutor.batchdetails.settings.batchTabsSettings

import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings

/** The batch tabs settings screen, as its presenter sees it. */
interface TabsOrderView {
    fun onTabsSettingsLoaded(batchTabsSettings: BatchTabsOrderSettings)

    fun onSaveSuccess()

    fun showErrorMessage(message: String?)
}
