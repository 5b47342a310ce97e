package co.valmera.app.ui.tutor.grow.posters.viewmodel

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.tutor.grow.GrowApi
import co.valmera.app.ui.tutor.grow.GrowPermissions
import co.valmera.app.ui.tutor.grow.GrowUser
import com.google.gson.JsonObject

/** The poster editor's state: who edits, which permissions a download needs, and the share count sent to the backend. */
class GrowPosterViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val sharedLiveData = MutableLiveData<Resource<BaseResponseModel>>()

    val isTutor: Boolean get() = dataManager.userType == "TUTOR"

    fun user(): GrowUser = GrowUser.of(dataManager)

    /** The permissions of these that a download needs on this Android version. */
    fun permissionRequests(vararg permissions: String): Array<String> = GrowPermissions.needed(*permissions)

    fun markShared(posterId: Int) {
        val body = JsonObject().apply { addProperty("posterId", posterId) }
        dataManager.api(GrowApi::class.java).posterShared(dataManager.bearer(), body).into(sharedLiveData)
    }
}
