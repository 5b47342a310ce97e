/*
 * Reports page loading and full-screen state to a ProgressCallback and hands file chooser and
 * capture-permission requests to their own callbacks. It also moves a WebView video into
 * videoLayout while hiding nonVideoLayout. The pending file chooser result is kept in the public
 * filePathCallback so the host can complete it once a file is picked. Callbacks are set after
 * construction; until they are, progress and full-screen changes go unreported and permission
 * requests are denied. onBackPressed lets the host's Back close a full-screen video first and says
 * whether it did.
 */
package co.valmera.app.ui.common.chrome

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * The store page's chrome: its progress, its videos going full screen (shown in videoLayout over
 * nonVideoLayout), file choosers and camera or microphone requests, each handed to its callback.
 */
class StoreWebChromeClient(
    private val nonVideoLayout: View?,
    private val videoLayout: ViewGroup?,
    private val progressBar: View?,
    private val webView: WebView?
) : WebChromeClient() {

    interface FileChooserCallback {
        fun onFileChooserResult(fileChooserParams: FileChooserParams?)
    }

    interface PermissionCallback {
        fun onPermissionRequest(request: PermissionRequest)
        fun onAudioPermissionRequest(request: PermissionRequest)
        fun onCameraPermissionRequest(request: PermissionRequest)
    }

    interface ProgressCallback {
        fun onLoadingChanged(isLoading: Boolean)
        fun onFullScreenChanged(fullScreen: Boolean)
    }

    var filePathCallback: ValueCallback<Array<Uri>?>? = null
    var uploadMessage: ValueCallback<Uri?>? = null
    private var fileChooserCallback: FileChooserCallback? = null
    private var permissionCallback: PermissionCallback? = null
    private var progressCallback: ProgressCallback? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    fun setFileChooserCallback(callback: FileChooserCallback) {
        fileChooserCallback = callback
    }

    fun setPermissionCallback(callback: PermissionCallback) {
        permissionCallback = callback
    }

    fun setProgressCallback(callback: ProgressCallback) {
        progressCallback = callback
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Anything under 100 counts as loading: 40 reports true, 100 reports false.
        progressCallback?.onLoadingChanged(newProgress < 100)
    }

    override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>?>?, params: FileChooserParams?): Boolean {
        // A chooser still pending is answered with null, which WebView treats as cancelled, before
        // the new one takes its place.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        fileChooserCallback?.onFileChooserResult(params)
        // Returning true tells WebView that the chooser is handled here and that filePathCallback
        // will be answered.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources.toList()
        // With no callback to send it to, the request is denied at once so the page is not left
        // waiting.
        val callback = permissionCallback ?: return request.deny()
        when {
            // Camera and microphone together go to onPermissionRequest, either one alone goes to
            // its own method, and a request with neither is denied.
            PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources && PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources -> callback.onPermissionRequest(request)
            PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources -> callback.onAudioPermissionRequest(request)
            PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources -> callback.onCameraPermissionRequest(request)
            else -> request.deny()
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        customView = view
        customViewCallback = callback
        // INVISIBLE keeps the page's layout in place under the video, unlike GONE.
        nonVideoLayout?.visibility = View.INVISIBLE
        videoLayout?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoLayout?.visibility = View.VISIBLE
        progressCallback?.onFullScreenChanged(true)
    }

    override fun onHideCustomView() {
        // Does nothing when no video is showing, so a second call has no effect.
        val view = customView ?: return
        videoLayout?.removeView(view)
        videoLayout?.visibility = View.GONE
        nonVideoLayout?.visibility = View.VISIBLE
        // Tells WebView the full-screen view is gone so that playback can return to the page.
        customViewCallback?.onCustomViewHidden()
        customView = null
        progressCallback?.onFullScreenChanged(false)
    }

    /** Leaves a full-screen video; true when there was one to leave. */
    fun onBackPressed(): Boolean {
        if (customView == null) return false
        onHideCustomView()
        return true
    }
}
