package co.valmera.app.ui.common.web

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.CouponHelpView
import co.valmera.app.utils.AppConstants
import java.security.MessageDigest
import javax.inject.Inject

/** The signed-in user as a web page needs it: type is an AppConstants.UserType value. */
class WebUser(val id: String?, val name: String?, val type: Int)

/** What the app's web pages ask of the app: who is signed in, the page's sign-in hash, and permissions. */
class Presenter<V : CouponHelpView> @Inject constructor(
    private val dataManager: DataManager,
    private val context: Context
) {

    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun getCurrentUser(): WebUser = WebUser(
        dataManager.userId,
        dataManager.userName,
        (AppConstants.UserType.fromName(dataManager.userType) ?: AppConstants.UserType.GUEST).value
    )

    /**
     * What stands for the session in a page's address ({hash}): the SHA-256 of the session token,
     * which the backend matches to the user; null when no one is signed in.
     */
    fun getHash(): String? {
        val token = dataManager.authToken ?: return null
        return MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /** Those of the permissions the app has not been granted. */
    fun getMissingPermissions(vararg permissions: String): Array<String> =
        permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()

    /** The permissions to ask for: the missing ones. */
    fun getPermissionRequests(vararg permissions: String): Array<String> = getMissingPermissions(*permissions)
}
