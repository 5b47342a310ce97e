/*
 * Shows one line, built from the test content passed in the intent, in a text view made in code.
 * The test name is the title, and an up button closes the screen. Missing content leaves the name
 * blank and the attempts at 0.
 */
package co.valmera.app.ui.common.videostore.teststats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseActivity

/** A course test's stats as the store page gave them: its name and the attempts left. */
class StoreTestStatsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? gives null when the extra is missing or of another type.
        val content = intent.getSerializableExtra(PARAM_CONTENT) as? ContentBaseModel
        title = content?.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This converts 16 dp to pixels: at density 2.0 the padding is 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            id = R.id.tv_test_stats
            setPadding(pad, pad, pad, pad)
            text = getString(R.string.store_test_stats_line, content?.name.orEmpty(), content?.numberOfAttemptsRemaining ?: 0)
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val PARAM_CONTENT = "PARAM_CONTENT"

        fun newIntent(context: Context, content: ContentBaseModel): Intent =
            Intent(context, StoreTestStatsActivity::class.java).putExtra(PARAM_CONTENT, content)
    }
}
