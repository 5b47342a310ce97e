package co.valmera.app.ui.common.freeresources

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.FolderApi
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.FolderModel
import co.valmera.app.ui.common.homeshell.FreeResource
import co.valmera.app.ui.common.homeshell.HomeShellApi
import co.valmera.app.utils.AppConstants

/** The org's free study material, all of it or one type's. */
class FreeResourcesViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val resourcesLiveData = MutableLiveData<Resource<List<FreeResource>>>()

    fun fetchResources(type: String?) = dataManager.api(HomeShellApi::class.java)
        .freeResources(dataManager.bearer(), type?.takeIf { it.isNotBlank() })
        .map { it.data.orEmpty() }.into(resourcesLiveData)

    val foldersLiveData = MutableLiveData<Resource<List<FolderModel>>>()

    /** A tutor makes and edits the study material's folders. */
    fun isTutor(): Boolean = dataManager.userTypeValue == AppConstants.UserType.TUTOR.value

    /** The top-level study-material folders, for one to be edited. */
    fun fetchFolders() = dataManager.api(FolderApi::class.java).folders(dataManager.bearer(), "MATERIAL", null)
        .map { it.data.orEmpty() }.into(foldersLiveData)
}
