package co.valmera.app.ui.common.videostore.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the store's links in the page and tells the listener which page starts and when the page itself failed to load. */
class StoreWebViewClient(private val listener: Listener) : WebViewClient() {

    interface Listener {
        fun onShowRetry()
        fun onPageStarted(url: String)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = listener.onPageStarted(url)

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) listener.onShowRetry()
    }
}
