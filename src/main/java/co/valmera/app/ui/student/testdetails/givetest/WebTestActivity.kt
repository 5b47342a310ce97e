/*
 * Opens the PARAM_URL page in a full-screen WebView with JavaScript enabled and titles the screen
 * with the testName of the PARAM_TEST parcelable. Without PARAM_URL nothing loads.
 */
package co.valmera.app.ui.student.testdetails.givetest

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.base.BaseActivity

/** An online test hosted on another site (PARAM_URL) for the test PARAM_TEST. */
class WebTestActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        // A missing test extra or a null testName leaves the title null.
        title = intent.getParcelableExtra<TestBaseModel>("PARAM_TEST")?.testName
        intent.getStringExtra("PARAM_URL")?.let { web.loadUrl(it) }
    }
}
