package co.valmera.app.ui.common.appSharability

/** Told when the user acted in the app sharing sheet (shared, or closed it). */
interface AppSharingListener {
    fun onActionPerformed()
}
