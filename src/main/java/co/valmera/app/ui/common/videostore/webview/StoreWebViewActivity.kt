/*
 * Shows one web page in a full-screen container. It creates the page's fragment once from the
 * intent's URL and secure flag, and lets back step through the page before leaving.
 */
package co.valmera.app.ui.common.videostore.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Hosts the store's web page (StoreCommonWebViewFragment) for PARAM_URL; back goes back in the page first. */
class StoreWebViewActivity : BaseActivity() {

    private var fragment: StoreCommonWebViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is built in code; its id is both where the fragment is added and where it
        // is looked up.
        setContentView(FrameLayout(this).apply { id = R.id.fl_store_web })
        setTitle(R.string.store_web_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager already holds the page, so it is reused rather
        // than added a second time.
        fragment = supportFragmentManager.findFragmentById(R.id.fl_store_web) as? StoreCommonWebViewFragment
        if (fragment == null) {
            // A missing URL becomes an empty string, and a missing secure flag becomes 0.
            val page = StoreCommonWebViewFragment.newInstance(intent.getStringExtra(PARAM_URL).orEmpty(), intent.getIntExtra(PARAM_SECURE, 0))
            // commitNow attaches the page at once, so a back press right after creation finds it.
            supportFragmentManager.beginTransaction().add(R.id.fl_store_web, page).commitNow()
            fragment = page
        }
    }

    override fun onBackPressed() {
        val page = fragment
        when {
            page != null && page.canGoBackInWebView() -> {}
            page != null && page.canGoBack() -> page.onMobileBackPressed2()
            else -> super.onBackPressed()
        }
    }

    /**
     * Up closes the screen outright, without stepping back through the page.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val PARAM_URL = "PARAM_URL"
        const val PARAM_SECURE = "PARAM_ENABLE_SECURE"

        fun createIntent(context: Context, url: String, secure: Int): Intent =
            Intent(context, StoreWebViewActivity::class.java).putExtra(PARAM_URL, url).putExtra(PARAM_SECURE, secure)
    }
}
