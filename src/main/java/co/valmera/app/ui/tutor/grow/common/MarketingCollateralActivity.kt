package co.valmera.app.ui.tutor.grow.common

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.grow.GrowFragment

/**
 * The tutor's marketing material (the grow list: posters, then videos), as the toolbar's marketing
 * item and a push open it; titled by the collection (PARAM_CATEGORY_INFO) a push points at. The
 * position (PARAM_SCREEN_POSITION) is not needed for the one list.
 */
class MarketingCollateralActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("PARAM_CATEGORY_INFO") ?: getString(R.string.chat11_marketing_title)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, GrowFragment()).commit()
        }
    }
}
