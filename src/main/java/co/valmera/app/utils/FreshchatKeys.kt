package co.valmera.app.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * The keys of the outside services (Freshchat app id and key, YouTube API key), read once from the
 * app manifest's meta-data by init(context); each getter gives "" until then or when a key is absent.
 */
object FreshchatKeys {

    const val META_APP_ID = "co.valmera.app.freshchat.APP_ID"
    const val META_APP_KEY = "co.valmera.app.freshchat.APP_KEY"
    const val META_YOUTUBE_KEY = "co.valmera.app.youtube.API_KEY"

    private var appId = ""
    private var appKey = ""
    private var youtubeKey = ""

    /** Reads the keys from the manifest; call it once the application exists. */
    @JvmStatic
    fun init(context: Context) {
        val metaData = try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        appId = metaData?.getString(META_APP_ID).orEmpty()
        appKey = metaData?.getString(META_APP_KEY).orEmpty()
        youtubeKey = metaData?.getString(META_YOUTUBE_KEY).orEmpty()
    }

    @JvmStatic
    fun getAppId(): String = appId

    @JvmStatic
    fun getAppKey(): String = appKey

    @JvmStatic
    fun getYoutubeKey(): String = youtubeKey
}
