/*
 * Plays a course video in OnlineExoPlayerActivity, streaming it or playing a copy stored on this
 * device. playVideo fills a ContentBaseModel and decides its url: the stored file is used only
 * when playback is offline and that file exists; otherwise the given URL is used. Any dismiss
 * listener set beforehand is tied to the player through application-wide lifecycle callbacks. Call
 * setOnPlayerDismissListener before playVideo for it to apply.
 */
package co.valmera.app.ui.common.offline.video

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import com.google.android.exoplayer2.RenderersFactory
import java.io.File

/**
 * Plays a course video streamed or from this device's downloads (a file named by the video's
 * content id under the app's "videos" folder), in the app's player.
 */
class OfflineVideoManager(private val context: Context) {

    /**
     * playVideo reads this once, at the moment it is called, so changing it later does not affect
     * a player that is already open.
     */
    private var dismissListener: (() -> Unit)? = null

    fun setOnPlayerDismissListener(listener: (() -> Unit)?) {
        dismissListener = listener
    }

    /**
     * The stored copy sits at filesDir/videos/<last path segment of url>; a URL ending in
     * ".../stream/4711" maps to videos/4711. A URL with no path segment maps to videos/video.
     */
    private fun fileOf(url: Uri): File = File(File(context.filesDir, "videos"), url.lastPathSegment ?: "video")

    /**
     * Only checks that the file exists.
     */
    fun isDownloaded(url: Uri): Boolean = fileOf(url).exists()

    fun playVideo(
        fragmentManager: FragmentManager, name: String?, url: Uri, extension: String, renderersFactory: RenderersFactory?,
        isOnline: Boolean, host: Int?, contentId: String, courseId: Int?, type: String?
    ) {
        val content = ContentBaseModel().apply {
            // A content id that is not a number becomes 0.
            id = contentId.toIntOrNull() ?: 0
            this.name = name
            // Online playback always streams, even when a stored copy exists. Offline playback
            // with no stored copy falls back to the remote URL.
            this.url = if (isOnline || !isDownloaded(url)) url.toString() else Uri.fromFile(fileOf(url)).toString()
            this.host = host
            this.courseId = courseId
            this.type = type
        }
        val listener = dismissListener
        if (listener != null) {
            val app = context.applicationContext as Application
            // The callbacks are registered on the Application so they outlive the screen that
            // started playback.
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {
                    // A destroy caused by a configuration change, such as a rotation, is skipped.
                    // Unregistering before invoking makes the listener run once, when a player
                    // activity really closes.
                    if (activity is OnlineExoPlayerActivity && !activity.isChangingConfigurations) {
                        app.unregisterActivityLifecycleCallbacks(this)
                        listener.invoke()
                    }
                }
            })
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(
            OnlineExoPlayerActivity.createSamplingIntent(context, content, if (isOnline) 1 else 2, false, 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
