package co.valmera.app.ui.common.videostore.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the store's links in the page and tells the listener when the page itself failed to load. */
class StoreWebViewClient(private val listener: Listener) : WebViewClient() {

    interface Listener {
        fun onShowRetry()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) listener.onShowRetry()
    }
}
