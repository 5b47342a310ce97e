package co.valmera.app.data.network.config

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import com.google.gson.Gson
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** One backend family (for example "api") with the base URLs it can use and the chosen one. */
data class VerticalConfig(val name: String, var urls: List<String>, var selectedIndex: Int = 0) {
    val selectedUrl: String? get() = urls.getOrNull(selectedIndex)
}

/** A named environment (production, staging, local) and its verticals. */
data class EnvironmentItem(val name: String, val verticals: List<VerticalConfig>) {
    fun url(vertical: String): String? = verticals.firstOrNull { it.name == vertical }?.selectedUrl
}

/** The saved setting: which org the app serves and which environment it talks to. */
data class EnvironmentConfig(
    var orgId: String,
    var orgCode: String,
    var selectedIndex: Int,
    val items: List<EnvironmentItem>
)

/** Tells whether this build may show and edit the environment setting. */
fun interface EnvironmentChecker {
    fun check(application: Application): Boolean
}

/**
 * The environment setting (org id and code, environment, base URL per vertical), kept as a JSON
 * file in the app's files folder; the defaults come from res/raw/environments.json.
 */
@Singleton
class EnvironmentStore @Inject constructor(private val context: Context) {

    var config: EnvironmentConfig = load()
        private set

    val selectedItem: EnvironmentItem
        get() = config.items.getOrElse(config.selectedIndex) { config.items.first() }

    fun fileName(): String = file().absolutePath

    fun saveConfig(newConfig: EnvironmentConfig) {
        file().writeText(Gson().toJson(newConfig))
        config = newConfig
        OrgConfig.store = this
    }

    fun deleteConfig(): Boolean {
        val deleted = file().delete()
        config = defaults(context)
        return deleted
    }

    private fun file() = File(context.filesDir, FILE_NAME)

    private fun load(): EnvironmentConfig {
        val saved = file()
        if (saved.exists()) {
            runCatching { Gson().fromJson(saved.readText(), EnvironmentConfig::class.java) }
                .getOrNull()?.let { return it }
        }
        return defaults(context)
    }

    companion object {
        const val FILE_NAME = "environment.json"
        const val VERTICAL_API = "api"

        /** Only a debuggable build shows the setting screen. */
        val checker = EnvironmentChecker { app ->
            app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        }

        fun defaults(context: Context): EnvironmentConfig {
            val json = context.resources.openRawResource(R.raw.environments).bufferedReader().use { it.readText() }
            return Gson().fromJson(json, EnvironmentConfig::class.java)
        }

        fun isStaging(application: Application): Boolean =
            (application as ValmeraApplication).appComponent.environmentStore().selectedItem.name.equals("staging", true)
    }
}
