/*
 * Loads a course's faculty page by page through CourseApi, keeping the page number, whether more
 * pages exist, a loading flag and an optional search text between calls. It also adds or removes
 * tutors by posting JSON bodies. Results reach the screen only through the three LiveData objects:
 * faculty pages, the add response and the removal message.
 */
package co.valmera.app.ui.common.videostore.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel
import co.valmera.app.data.model.videostore.overview.faculty.UpdateFacultyModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.store.course.CourseApi
import co.valmera.app.ui.base.ResourceError
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** A course's faculty: pages of it (searched), tutors added from the recommended ones, and removals. */
class StoreFacultiesViewModel(dataManager: DataManager) : BaseViewModel(dataManager) {

    /**
     * Each page comes paired with true when it was page one, so the observer can replace its list
     * instead of appending to it.
     */
    private val allFaculties = MutableLiveData<Resource<Pair<Boolean, AllFacultiesModel>>>()
    private val addFaculty = MutableLiveData<Resource<FacultyAddedResponseModel>>()
    private val messages = MutableLiveData<Resource<String>>()
    /**
     * The last page loaded successfully, or 0 before any.
     */
    private var page = 0
    private var hasMore = true
    private var loading = false
    /**
     * Sent with every page request, so a new query applies from the next fetch. Fetching with
     * refresh starts it from page one.
     */
    private var search: String? = null

    fun allFacultiesLiveData(): LiveData<Resource<Pair<Boolean, AllFacultiesModel>>> = allFaculties
    fun addFacultyLiveData(): LiveData<Resource<FacultyAddedResponseModel>> = addFaculty
    fun messageLiveData(): LiveData<Resource<String>> = messages

    fun isLoading() = loading
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasMoreData() = hasMore

    fun setSearchQuery(query: String?) {
        search = query
    }

    private fun api() = dataManager.api(CourseApi::class.java)

    /** The next page, or page one again when refreshed; the pair says whether it was refreshed. */
    fun fetchFaculties(refresh: Boolean, courseId: Int) {
        if (refresh) {
            page = 0
            hasMore = true
        }
        loading = true
        // The page only advances on success, so after an error the same page is asked for again.
        // For example, once page 2 has loaded, the next call asks for page 3.
        val next = page + 1
        allFaculties.value = Resource.loading()
        disposables.add(api().faculty(dataManager.bearer(), courseId, next, search)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model ->
                page = next
                hasMore = model.hasMore
                // next == 1 marks a first page: refreshing gives page 1 and true, while a later
                // page such as 3 gives false.
                allFaculties.value = Resource.success(Pair(next == 1, model))
            }, {
                loading = false
                // loading is cleared here on failure; on success it stays set until setLoading is
                // called.
                allFaculties.value = Resource.error(ResourceError.of(it))
            }))
    }

    fun addFaculty(courseId: Int, contacts: ArrayList<ContactModel>) {
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            // Only each contact's mobile number is sent, as a JSON array.
            add("mobiles", dataManager.gson.toJsonTree(contacts.map { it.mobile }))
        }
        api().addFaculty(dataManager.bearer(), body).into(addFaculty)
    }

    fun removeFaculty(courseId: Int, faculty: ArrayList<UpdateFacultyModel>) {
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            add("faculty", dataManager.gson.toJsonTree(faculty))
        }
        val target = MutableLiveData<Resource<FacultyAddedResponseModel>>()
        // The response's message, or an empty string when it has none, is posted to messages as a
        // success.
        api().updateFaculty(dataManager.bearer(), body).into(target) { messages.value = Resource.success(it.message.orEmpty()) }
    }
}
