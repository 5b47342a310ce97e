/*
 * Sends contacts to the backend in a role, together with a course id or a batch code and the
 * country ISO, and routes the answer to one of three outputs. Imports go through add() and report
 * on the import pair (getAddStudentsLiveData, getStudentErrorLiveData). The add-manually screen
 * goes through sendManual() and reports on addStudentResult and studentErrorResult. The error list
 * screen reports on updateContactsLiveData. The role of the last add is kept, so errors sent again
 * go in the same role. Set the batch code and country before adding.
 */
package co.valmera.app.ui.tutor.batch.students.addstudent.contacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.base.StatusResource
import co.valmera.app.ui.tutor.batchdetails.ContactsAdded
import co.valmera.app.ui.tutor.batchdetails.TutorBatchesApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Adds people to a batch (students, faculty), a course (faculty) or the tutor's caretakers, from
 * contacts or typed in. Contacts the backend cannot add come back as errors, which the screens
 * show, have fixed, and send again.
 */
class AddContactViewModel(dataManager: DataManager) : ContactsViewModelBase(dataManager) {

    /**
     * Private and writable; screens read them through the LiveData getters below.
     */
    private val addStudentsLiveData = MutableLiveData<Resource<ArrayList<StudentBaseModel>>>()
    private val studentErrorLiveData = MutableLiveData<Resource<StudentErrorModel>>()

    /** The add-manually screen's states. */
    val addStudentResult = MutableLiveData<StatusResource<ArrayList<StudentBaseModel>>>()
    /**
     * Receives the refused contacts of a manual add; addStudentResult then gets no success value.
     */
    val studentErrorResult = MutableLiveData<StatusResource<StudentErrorModel>>()

    /** The error list screen's update. */
    val updateContactsLiveData = MutableLiveData<Resource<ContactsAdded>>()

    /**
     * Sent only while courseId is null.
     */
    private var batchCode: String? = null
    /**
     * Set only by addFacultyToCourse and never cleared, so every later call from this instance
     * names the course instead of the batch.
     */
    private var courseId: Int? = null
    /**
     * Sent as it stands; it stays empty unless a setter is called first.
     */
    private var countryIso: String = ""
    /**
     * The role of the last add; updateContactErrors, resolveErrors and updateContacts send again
     * in it.
     */
    private var role: String = ROLE_STUDENT
    /**
     * Only import answers from add() append to it, and it is never cleared, so several imports add
     * up here.
     */
    private val addedNameIds = ArrayList<NameId>()

    /**
     * Looked up from dataManager on each access.
     */
    private val api: TutorBatchesApi get() = dataManager.api(TutorBatchesApi::class.java)

    fun getAddStudentsLiveData(): LiveData<Resource<ArrayList<StudentBaseModel>>> = addStudentsLiveData

    fun getStudentErrorLiveData(): LiveData<Resource<StudentErrorModel>> = studentErrorLiveData

    fun setBatchCode(batchCode: String?) {
        this.batchCode = batchCode
    }

    fun setCountryISO(countryIso: String) {
        this.countryIso = countryIso
    }

    fun setCountryIso(countryIso: String) = setCountryISO(countryIso)

    /** The faculty or caretakers added so far, by id and name. */
    fun getAddedNameIdList(): ArrayList<NameId> = addedNameIds

    /**
     * Each import call keeps only name and mobile of a contact and goes through add(), so its
     * answer lands on the import pair of LiveData.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addStudents(contacts: ArrayList<ContactModel>, addType: Int) = add(ROLE_STUDENT, contacts.map(::json))

    @Suppress("UNUSED_PARAMETER")
    fun addFaculty(contacts: ArrayList<ContactModel>, addType: Int) = add(ROLE_FACULTY, contacts.map(::json))

    @Suppress("UNUSED_PARAMETER")
    fun addFacultyToCourse(contacts: ArrayList<ContactModel>, courseId: Int, addType: Int) {
        // Must be set before add(), because call() reads it when building the body.
        this.courseId = courseId
        add(ROLE_FACULTY, contacts.map(::json))
    }

    fun addEnquiryCaretakers(contacts: ArrayList<ContactModel>) = add(ROLE_ENQUIRY_CARETAKER, contacts.map(::json))

    fun addPaymentCaretakers(contacts: ArrayList<ContactModel>) = add(ROLE_PAYMENT_CARETAKER, contacts.map(::json))

    /** The import's errors, fixed in the error dialog, sent again in the same role. */
    fun updateContactErrors(errors: ArrayList<ContactErrorModel>) = add(role, errors.map(::json))

    /** A student typed in on the add-manually screen. */
    fun addContacts(contacts: ArrayList<ContactModel>) {
        // Set here because sendManual() sends in whatever role the field holds.
        role = ROLE_STUDENT
        sendManual(contacts.map(::json))
    }

    /** Errors of the add-manually screen, fixed, sent again. */
    fun resolveErrors(errors: ArrayList<ContactErrorModel>) = sendManual(errors.map(::json))

    /** A parent typed in for a student (add type 5). */
    fun addStudentContact(contact: ContactModel, studentId: Int) {
        // Goes to the separate addParent endpoint, so no role, batch code or country is sent.
        val body = json(contact).apply { addProperty("studentId", studentId) }
        addStudentResult.value = StatusResource.loading()
        // A missing data becomes one empty StudentBaseModel, so success always carries a one-item
        // list.
        subscribe(api.addParent(dataManager.bearer(), body).map { arrayListOf(it.data ?: StudentBaseModel()) }, { students ->
            addStudentResult.value = StatusResource.success(students)
        }, { addStudentResult.value = StatusResource.error(it) })
    }

    /** The error list screen sends its contacts, fixed; it succeeds once none is refused, else the answer holds those left. */
    fun updateContacts(errors: ArrayList<ContactErrorModel>) {
        // No added ids are recorded here, unlike add().
        updateContactsLiveData.value = Resource.loading()
        subscribe(call(role, errors.map(::json)), { answer ->
            val left = answer.errors?.errorList.orEmpty()
            // With two contacts still refused, the status is ERROR, the answer stays as data and
            // the first refusal's text is the message; with null or empty errors it is success.
            updateContactsLiveData.value = if (left.isEmpty()) Resource.success(answer)
            else Resource(ResourceStatus.ERROR, answer, ResourceError(null, IllegalStateException(left.first().error)))
        }, { updateContactsLiveData.value = Resource.error(it) })
    }

    /**
     * The role is stored first, so a later resend of the errors goes in the same role.
     */
    private fun add(role: String, contacts: List<JsonObject>) {
        this.role = role
        addStudentsLiveData.value = Resource.loading()
        subscribe(call(role, contacts), { answer ->
            addedNameIds.addAll(answer.addedNameIds)
            val errors = answer.errors
            // Any refusal fires only the error LiveData; the added list is posted only when
            // nothing was refused.
            if (errors != null && errors.errorList.isNotEmpty()) studentErrorLiveData.value = Resource.success(errors)
            else addStudentsLiveData.value = Resource.success(answer.added)
        }, { addStudentsLiveData.value = Resource.error(it) })
    }

    /**
     * Unlike add(), it leaves the role and the added ids untouched.
     */
    private fun sendManual(contacts: List<JsonObject>) {
        addStudentResult.value = StatusResource.loading()
        subscribe(call(role, contacts), { answer ->
            val errors = answer.errors
            if (errors != null && errors.errorList.isNotEmpty()) studentErrorResult.value = StatusResource.success(errors)
            else addStudentResult.value = StatusResource.success(answer.added)
        }, { addStudentResult.value = StatusResource.error(it) })
    }

    /**
     * Body example: role "STUDENT", batchCode of the batch, countryISO, and contacts as an array
     * of name/mobile objects. A missing data becomes an empty ContactsAdded.
     */
    private fun call(role: String, contacts: List<JsonObject>): Single<ContactsAdded> {
        val body = JsonObject().apply {
            addProperty("role", role)
            // A course id wins over the batch code; only one of the two is sent.
            if (courseId != null) addProperty("courseId", courseId) else addProperty("batchCode", batchCode)
            addProperty("countryISO", countryIso)
            add("contacts", JsonArray().also { list -> contacts.forEach { list.add(it) } })
        }
        return api.addContacts(dataManager.bearer(), body).map { it.data ?: ContactsAdded() }
    }

    /**
     * Works on the io scheduler and answers on the main thread, so the callbacks may set LiveData
     * values directly; failures are wrapped by ResourceError.of before onError sees them.
     */
    private fun <T : Any> subscribe(single: Single<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        disposables.add(
            single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess) { onError(ResourceError.of(it)) }
        )
    }

    /**
     * Contacts from the phone or the form carry name and mobile.
     */
    private fun json(contact: ContactModel) = JsonObject().apply {
        addProperty("name", contact.name)
        addProperty("mobile", contact.mobile)
    }

    /**
     * Fixed errors also carry the email the tutor may have entered.
     */
    private fun json(contact: ContactErrorModel) = JsonObject().apply {
        addProperty("name", contact.name)
        addProperty("mobile", contact.mobile)
        addProperty("email", contact.email)
    }

    /**
     * Sent as the body's "role" value.
     */
    companion object {
        const val ROLE_STUDENT = "STUDENT"
        const val ROLE_FACULTY = "FACULTY"
        const val ROLE_ENQUIRY_CARETAKER = "ENQUIRY_CARETAKER"
        const val ROLE_PAYMENT_CARETAKER = "PAYMENT_CARETAKER"
    }
}
