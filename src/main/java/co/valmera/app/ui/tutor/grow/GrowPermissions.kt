package co.valmera.app.ui.tutor.grow

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Storage permissions of the grow screens' downloads. From Android 10 an app writes its own files
 * and the shared Downloads folder without WRITE_EXTERNAL_STORAGE, so the permission is neither
 * needed nor asked for there.
 */
object GrowPermissions {

    fun needed(vararg permissions: String): Array<String> =
        permissions.filterNot { it == Manifest.permission.WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
            .toTypedArray()

    fun granted(activity: Activity, permission: String): Boolean =
        needed(permission).all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    fun request(activity: Activity, requestCode: Int, vararg permissions: String) {
        if (permissions.isNotEmpty()) ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
    }
}
