package co.valmera.app.helpers

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds which of the apps the organisation blocks (screen recorders and the like) are installed. */
class PackageChecker(context: Context) {

    private val packageManager = context.applicationContext.packageManager

    interface PackageCheckListener {
        /** The blocked apps found installed (their package names); empty when none is. */
        fun onHarmfulPackagesFound(harmfulPackageNames: List<String>)
    }

    /** Looks the packages up off the main thread and answers on the caller's. */
    suspend fun checkPackages(blockedPackages: List<String>, listener: PackageCheckListener) {
        val installed = withContext(Dispatchers.IO) { blockedPackages.filter { isInstalled(it) } }
        listener.onHarmfulPackagesFound(installed)
    }

    private fun isInstalled(packageName: String): Boolean = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Told when one of the blocked apps is installed. */
    interface Listener {
        fun onBlockedPackageFound()
    }

    /** Tells the listener (once) when any of the blocked apps is installed. */
    suspend fun checkBlockedPackages(blockedPackages: List<String>, listener: Listener) {
        val installed = withContext(Dispatchers.IO) { blockedPackages.any { isInstalled(it) } }
        if (installed) listener.onBlockedPackageFound()
    }
}
