package co.valmera.app.utils.permissions.storage

import android.os.Build

/** Which storage permission the app asks for. */
object StorageHelper {

    /**
     * From Android 10 (scoped storage) WRITE_EXTERNAL_STORAGE gives nothing more, so the app asks
     * for READ_EXTERNAL_STORAGE instead.
     */
    @JvmStatic
    fun useReadStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
