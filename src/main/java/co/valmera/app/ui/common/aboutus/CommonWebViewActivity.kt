/*
 * Shows the URL passed in the intent extra in a full-screen WebView, and closes at once when no
 * URL was passed.
 */
package co.valmera.app.ui.common.aboutus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import co.valmera.app.ui.base.BaseActivity

/** A web page (terms, help) in the app. */
class CommonWebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        setContentView(web)
        // The `?:` branch runs only when the extra is null, because let returns a non-null Unit
        // once loadUrl has run.
        intent.getStringExtra(PARAM_URL)?.let { web.loadUrl(it) } ?: finish()
    }

    companion object {
        const val PARAM_URL = "PARAM_URL"

        @JvmStatic
        fun getIntentCW(context: Context, url: String?): Intent = Intent(context, CommonWebViewActivity::class.java).putExtra(PARAM_URL, url)
    }
}
