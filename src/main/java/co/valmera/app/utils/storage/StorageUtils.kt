package co.valmera.app.utils.storage

import android.os.Build

/** Storage facts of the device. */
object StorageUtils {

    /** Android 10 and later keep apps to scoped storage. */
    @JvmStatic
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
