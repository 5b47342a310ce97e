package co.valmera.app.utils

import android.app.Activity
import android.content.Context
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** Follows the link a test screen gets back after a submission. */
object DeeplinkHandler {

    /** The server's link for "the attempt was submitted": the submitting screen is done. */
    const val SCREEN_TEST_SUBMITTED = "SCREEN_TEST_SUBMITTED"

    /**
     * A submitted-test link closes the submitting screen with the message; any other link opens
     * its screen (DeepLinkHandler). type names the test's kind, for the log.
     */
    @JvmStatic
    fun handleDeeplink(context: Context, model: DeeplinkModel, type: String?) {
        if (model.screen == SCREEN_TEST_SUBMITTED) {
            Toast.makeText(context, R.string.answer_sheet_submitted, Toast.LENGTH_SHORT).show()
            if (context is Activity) {
                context.setResult(Activity.RESULT_OK)
                context.finish()
            }
        } else if (!DeepLinkHandler.openDeeplink(context, model)) {
            Logger.d("DeeplinkHandler", "No screen for ${model.screen} after a $type test")
        }
    }
}
