package co.valmera.app.ui.common.deeplink

import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.ErrorLogger
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Opened by a tapped push: reads the payload (param_json_object), opens the screen its deeplink
 * names, else a student's or parent's home for a push about a batch, else the notifications panel
 * (or the app's start when nobody is signed in), and closes.
 */
class NotificationLandingActivity : co.valmera.app.ui.base.BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val json = intent.getStringExtra(PARAM_JSON_OBJECT)
        var opened = false
        var data: JSONObject? = null
        try {
            data = JSONObject(json ?: "{}")
            val link = data.opt("deeplink")
            if (link != null) {
                val model = Gson().fromJson(link.toString(), DeeplinkModel::class.java)
                if (model?.screen != null) opened = DeepLinkHandler.openDeeplink(this, model)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        if (!opened) {
            val dataManager = (application as co.valmera.app.ValmeraApplication).appComponent.dataManager()
            // A student's or parent's push about a batch (its tests, marks...) goes to their home, which hands it to the Batches tab.
            val home = when (dataManager.userType) { "STUDENT" -> StudentHomeActivity::class.java; "PARENT" -> ParentHomeActivity::class.java; else -> null }
            startActivity(when {
                !dataManager.isUserLoggedIn -> Intent(this, KSplashActivity::class.java)
                home != null && data?.has("batchCode") == true -> Intent(this, home).putExtra("type", data.optString("type"))
                    .putExtra(PARAM_JSON_OBJECT, json).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                else -> Intent(this, NotificationPanelActivity::class.java)
            })
        }
        finish()
    }

    companion object {
        const val PARAM_JSON_OBJECT = "param_json_object"
    }
}
