package co.valmera.app.ui.tutor.grow.common

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * Marketing material a push links to: names the collection (PARAM_CATEGORY_INFO) and position
 * (PARAM_SCREEN_POSITION) the push points at.
 */
class MarketingCollateralActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.chat11_marketing_title)
        val text = TextView(this)
        text.gravity = Gravity.CENTER
        val category = intent.getStringExtra("PARAM_CATEGORY_INFO")
        text.text = category ?: getString(R.string.chat11_marketing_title)
        setContentView(text)
    }
}
