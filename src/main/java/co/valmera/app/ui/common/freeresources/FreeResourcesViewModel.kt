package co.valmera.app.ui.common.freeresources

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.homeshell.FreeResource
import co.valmera.app.ui.common.homeshell.HomeShellApi

/** The org's free study material, all of it or one type's. */
class FreeResourcesViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val resourcesLiveData = MutableLiveData<Resource<List<FreeResource>>>()

    fun fetchResources(type: String?) = dataManager.api(HomeShellApi::class.java)
        .freeResources(dataManager.bearer(), type?.takeIf { it.isNotBlank() })
        .map { it.data.orEmpty() }.into(resourcesLiveData)
}
