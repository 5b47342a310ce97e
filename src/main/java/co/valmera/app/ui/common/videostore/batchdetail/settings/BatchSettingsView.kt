package co.valmera.app.ui.common.videostore.batchdetail.settings

/** A batch's settings screen, as BatchSettingsPresenter answers it. */
interface BatchSettingsView {
    /** A message to show (the screen stays), or null when done (the screen closes). */
    fun showMessageOrFinish(response: String?)
}
