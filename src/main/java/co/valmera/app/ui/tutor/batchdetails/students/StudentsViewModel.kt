package co.valmera.app.ui.tutor.batchdetails.students

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.shared.batch.list.AcceptedRequests
import co.valmera.app.ui.shared.batch.list.BatchStudent
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import com.google.gson.JsonObject

/** A batch's (or an online course's) students, or its join requests, by the search typed; and accepting all requests. */
class StudentsViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    val studentsLiveData = MutableLiveData<Resource<List<BatchStudent>>>()
    val acceptAllLiveData = MutableLiveData<Resource<AcceptedRequests>>()

    private var search: String? = null

    /** Cancels the list load in flight, if any. */
    private var cancelStudentsLoad: (() -> Unit)? = null

    private val api: HomeListsApi get() = dataManager.api(HomeListsApi::class.java)

    /** The name or mobile the next loads filter by; null or empty for all. */
    fun setSearch(search: String?) {
        this.search = search?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** batchCode, else courseId, names the list; status is "current", "requested" or "archived". */
    fun loadStudents(batchCode: String?, courseId: Int?, status: String?) {
        cancelStudentsLoad?.invoke()
        api.batchStudents(dataManager.bearer(), batchCode, courseId, status, search)
            .map { it.data.orEmpty() }
            .doOnSubscribe { d -> cancelStudentsLoad = { d.dispose() } }
            .into(studentsLiveData)
    }

    /** onSuccess runs after the requests are taken in. */
    fun acceptAllRequests(batchCode: String?, courseId: Int?, onSuccess: () -> Unit) {
        val body = JsonObject().apply {
            if (batchCode != null) addProperty("batchCode", batchCode) else addProperty("courseId", courseId)
        }
        api.acceptAllRequests(dataManager.bearer(), body).map { it.data ?: AcceptedRequests() }
            .into(acceptAllLiveData) { onSuccess() }
    }
}
