package co.valmera.app.ui.common.offline.playback

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

/** Widevine sessions for protected videos, licensed by the content's license server. */
object DrmSessionFactory {

    /** The license requests name the content and asset, so the server can check the subscription. */
    fun createDrmSessionManager(contentId: Int, drmVideoUrl: String?, licenseUrl: String?, assetId: String): DrmSessionManager {
        val callback = HttpMediaDrmCallback(licenseUrl, DefaultHttpDataSource.Factory())
        callback.setKeyRequestProperty("X-Content-Id", contentId.toString())
        callback.setKeyRequestProperty("X-Asset-Id", assetId)
        drmVideoUrl?.let { callback.setKeyRequestProperty("X-Video-Url", it) }
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(callback)
    }
}
