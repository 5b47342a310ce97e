/*
 * Shows one padded text view whose string resource is formatted with the PARAM_TEST_ID extra; a
 * missing id formats as 0.
 */
package co.valmera.app.ui.student.cms.instructions

import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The instructions of a content-server test (PARAM_TEST_ID, with its access token PARAM_CMS_ACT). */
class InstructionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.instructions_title)
        setContentView(TextView(this).apply {
            // setPadding takes raw pixels, so this inset is 48 px on every side, not 48 dp.
            setPadding(48, 48, 48, 48)
            text = getString(R.string.instructions_text, intent.getIntExtra("PARAM_TEST_ID", 0))
        })
    }
}
