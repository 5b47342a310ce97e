package co.valmera.app.ui.common.web

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A web page's chrome: its loading progress, a video played full screen (shown in videoView in
 * place of nonVideoView), file picking and camera or microphone requests, each handed to the
 * screen through a callback.
 */
class CustomWebChromeClient(
    private val nonVideoView: View?,
    private val videoView: ViewGroup?,
    private val progressBar: ProgressBar?,
    private val webView: WebView?
) : WebChromeClient() {

    interface FileChooserCallback {
        fun onShowFileChooser(fileChooserParams: FileChooserParams)
    }

    interface PermissionCallback {
        fun onAudioCaptureRequest(request: PermissionRequest)
        fun onVideoCaptureRequest(request: PermissionRequest)
        fun onAudioVideoCaptureRequest(request: PermissionRequest)
    }

    /** Waits for the files the user picks (the page's file input). */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /** The older single-file form of filePathCallback. */
    var uploadMessage: ValueCallback<Uri>? = null

    var isVideoFullscreen = false
        private set

    private var fullscreenListener: ((Boolean) -> Unit)? = null
    private var fileChooserCallback: FileChooserCallback? = null
    private var permissionCallback: PermissionCallback? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    /** Told true when a video goes full screen and false when it comes back. */
    fun setFullscreenListener(listener: (Boolean) -> Unit) {
        fullscreenListener = listener
    }

    fun setFileChooserCallback(callback: FileChooserCallback) {
        fileChooserCallback = callback
    }

    fun setPermissionCallback(callback: PermissionCallback) {
        permissionCallback = callback
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar?.progress = newProgress
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        val container = videoView
        if (container == null) {
            callback.onCustomViewHidden()
            return
        }
        isVideoFullscreen = true
        customView = view
        customViewCallback = callback
        nonVideoView?.visibility = View.INVISIBLE
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        container.visibility = View.VISIBLE
        fullscreenListener?.invoke(true)
    }

    override fun onHideCustomView() {
        if (!isVideoFullscreen) return
        videoView?.visibility = View.GONE
        videoView?.removeView(customView)
        nonVideoView?.visibility = View.VISIBLE
        customViewCallback?.onCustomViewHidden()
        isVideoFullscreen = false
        customView = null
        customViewCallback = null
        fullscreenListener?.invoke(false)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val callback = fileChooserCallback
        if (callback == null || fileChooserParams == null) return false
        // a pick still waiting is ended empty, as the page starts another
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        callback.onShowFileChooser(fileChooserParams)
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources.orEmpty()
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources
        val callback = permissionCallback
        when {
            callback == null -> request.deny()
            audio && video -> callback.onAudioVideoCaptureRequest(request)
            audio -> callback.onAudioCaptureRequest(request)
            video -> callback.onVideoCaptureRequest(request)
            else -> request.deny()
        }
    }

    /** Leaves a full-screen video; true when there was one, so back does nothing more. */
    fun handleBackPressed(): Boolean {
        if (!isVideoFullscreen) return false
        onHideCustomView()
        return true
    }
}
