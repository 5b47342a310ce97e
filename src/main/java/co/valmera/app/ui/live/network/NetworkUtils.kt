package co.valmera.app.ui.live.network

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device is online. */
object NetworkUtils {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** As isNetworkAvailable, under the name the live session room calls. */
    @JvmStatic
    fun isConnected(context: Context?): Boolean = isNetworkAvailable(context)
}
