/*
 * Built fresh on each call of of() from the stored login JSON, so it reflects what is saved at
 * that moment; missing or malformed JSON gives no premium flag and the saved mobile.
 */
package co.valmera.app.ui.tutor.grow

import co.valmera.app.data.DataManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The signed-in tutor as the grow screens use them: id, premium flag (1 = premium) and mobile number. */
class GrowUser(val id: String, val premium: Int?, val phone: String) {

    companion object {
        fun of(dataManager: DataManager): GrowUser {
            val details: JsonObject? = dataManager.loginDetailsJson?.let {
                runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull()
            }
            val user = details?.getAsJsonObject("user")
            fun text(obj: JsonObject?, key: String): String? =
                obj?.get(key)?.takeIf { !it.isJsonNull }?.asString
            // The user object's premium wins over a top-level one; a value that is not a number
            // gives null, not 0.
            val premium = (text(user, "premium") ?: text(details, "premium"))?.toIntOrNull()
            return GrowUser(dataManager.userId.orEmpty(), premium, text(user, "mobile") ?: dataManager.savedMobile.orEmpty())
        }
    }
}
