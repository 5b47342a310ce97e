/*
 * Shows the PARAM_URL page in a full-screen WebView with JavaScript on and titles the screen from
 * PARAM_TITLE; a missing extra leaves a blank title or an empty page.
 */
package co.valmera.app.ui.student.peerchallenge

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.ui.base.BaseActivity

/** A peer challenge's web page (PARAM_URL), titled with the batch (PARAM_TITLE). */
class PeerChallengeWebViewActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // With a WebViewClient set, links followed on the page open in this WebView rather than in
        // a browser app.
        web.webViewClient = WebViewClient()
        setContentView(web)
        title = intent.getStringExtra("PARAM_TITLE")
        intent.getStringExtra("PARAM_URL")?.let { web.loadUrl(it) }
    }
}
