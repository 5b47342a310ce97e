/*
 * Fills the screen with a WebView that runs JavaScript and loads the PARAM_CMS_URL extra; with no
 * URL the page stays blank.
 */
package co.valmera.app.ui.student.cms.web

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.ui.base.BaseActivity

/** A test on the content server's web pages (PARAM_CMS_URL). */
class CMSWebviewActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // With a WebViewClient set, links followed on the page load in this WebView rather than in
        // a browser app.
        web.webViewClient = WebViewClient()
        setContentView(web)
        intent.getStringExtra("PARAM_CMS_URL")?.let { web.loadUrl(it) }
    }
}
