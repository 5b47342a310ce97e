package co.valmera.app.ui.common.aboutus

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.ui.base.BaseActivity

/**
 * The app's web view: inside a SwipeRefreshLayout, pulling down reloads the page; a link to a
 * file is downloaded through the DownloadManager, named as the server names it (a BaseActivity
 * hears of the end through onDownloadComplete).
 */
class VideoEnabledWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /** The DownloadManager id of the last download started, or -1. */
    var lastDownloadId: Long = -1
        private set

    init {
        setDownloadListener { url, _, contentDisposition, mimeType, _ -> download(url, contentDisposition, mimeType) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? SwipeRefreshLayout)?.setOnRefreshListener {
            reload()
            (parent as? SwipeRefreshLayout)?.isRefreshing = false
        }
    }

    /** Starts the download of a file the page links to; the download's title is the file's name. */
    fun download(url: String, contentDisposition: String?, mimeType: String?): Long {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return -1
        if (!URLUtil.isNetworkUrl(url)) return -1
        val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setMimeType(mimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        (context as? BaseActivity)?.watchDownloads()
        lastDownloadId = manager.enqueue(request)
        return lastDownloadId
    }
}
