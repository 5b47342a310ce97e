package co.valmera.app.data.network.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel

/**
 * Runs the actions of the environment setting screen (ValmeraBuildInfo) on the app's
 * EnvironmentStore and posts each outcome to [result]:
 *  - [ACTION_UPDATE] saves the store's current config (which the screen edits in place) to the
 *    JSON file;
 *  - [ACTION_DELETE] deletes the saved file, so the defaults from res/raw/environments.json apply.
 *
 * The actions run at once on the calling thread: the file is one small JSON text.
 */
class EnvironmentViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    private val _result = MutableLiveData<StatusResult>()

    /** One StatusResult per submitted action. */
    val result: LiveData<StatusResult> get() = _result

    /** Runs [action] ("UPDATE" or "DELETE") and posts its StatusResult; any other action fails. */
    fun submitAction(action: String) {
        _result.value = runAction(action)
    }

    private fun runAction(action: String): StatusResult {
        val env = currentStore() ?: return StatusResult(false, "The environment setting is not ready")
        return try {
            when (action) {
                ACTION_UPDATE -> {
                    env.saveConfig(env.config.copy())
                    StatusResult(true, ACTION_UPDATE)
                }
                ACTION_DELETE -> {
                    val existed = java.io.File(env.fileName()).exists()
                    val deleted = env.deleteConfig()
                    if (deleted || !existed) StatusResult(true, ACTION_DELETE)
                    else StatusResult(false, "Could not delete ${env.fileName()}")
                }
                else -> StatusResult(false, "Unknown action: $action")
            }
        } catch (e: Exception) {
            StatusResult(false, e.message ?: e.toString())
        }
    }

    /**
     * The application's store: the one ValmeraApplication hands to OrgConfig at start, the same
     * singleton the screens get injected; null before the application has set it.
     */
    private fun currentStore(): EnvironmentStore? = runCatching { OrgConfig.store }.getOrNull()

    companion object {
        const val ACTION_UPDATE = "UPDATE"
        const val ACTION_DELETE = "DELETE"
    }
}
