package co.valmera.app.utils

import co.valmera.app.helpers.PackageChecker

/** Told when the check of the organisation's blocked apps found one of them installed. */
interface HarmfulAppsCheckCallbacks : PackageChecker.Listener {
    fun onDataReceived()

    override fun onBlockedPackageFound() = onDataReceived()
}
