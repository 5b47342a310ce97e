package co.valmera.app.utils.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.gson.JsonObject

/**
 * Opens a screen and answers what it returned as JSON for a web page: its result code and its
 * string extras; null when it returned nothing.
 */
abstract class JsonResultContract : ActivityResultContract<Intent, String?>() {

    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        if (resultCode != Activity.RESULT_OK && intent == null) return null
        val json = JsonObject()
        json.addProperty("resultCode", resultCode)
        intent?.extras?.keySet()?.forEach { key ->
            (intent.extras?.get(key) as? CharSequence)?.let { json.addProperty(key, it.toString()) }
        }
        return json.toString()
    }
}

/** A screen a deep link opened. */
class DeeplinkResultContract : JsonResultContract()

/** A payment screen. */
class PaymentResultContract : JsonResultContract()

/** A video player; answers even when closed with back, so the page learns the player closed. */
class PlayerResultContract : JsonResultContract() {
    override fun parseResult(resultCode: Int, intent: Intent?): String? =
        super.parseResult(resultCode, intent) ?: JsonObject().apply { addProperty("resultCode", resultCode) }.toString()
}
