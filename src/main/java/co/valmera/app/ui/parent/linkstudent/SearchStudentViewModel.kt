/*
 * Turns HomeShellApi's search and link calls into Resource values on two LiveData that
 * SearchStudentActivity observes.
 */
package co.valmera.app.ui.parent.linkstudent

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.homeshell.HomeShellApi
import co.valmera.app.ui.common.homeshell.StudentMatch
import com.google.gson.JsonObject

/** A parent finds a student by mobile number and links them to the account. */
class SearchStudentViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val searchLiveData = MutableLiveData<Resource<StudentMatch>>()
    val linkLiveData = MutableLiveData<Resource<JsonObject>>()

    private val api: HomeShellApi get() = dataManager.api(HomeShellApi::class.java)

    /**
     * A reply without data becomes an empty StudentMatch, so a successful search carries a value
     * instead of null.
     */
    fun search(mobile: String) = api.searchStudent(dataManager.bearer(), mobile)
        .map { it.data ?: StudentMatch() }.into(searchLiveData)

    fun link(studentId: Int) {
        // The id is sent as a JSON string, so 42 goes out as "42".
        val body = JsonObject().apply { addProperty("studentId", studentId.toString()) }
        api.linkStudent(dataManager.bearer(), body).map { it.data ?: JsonObject() }.into(linkLiveData)
    }
}
