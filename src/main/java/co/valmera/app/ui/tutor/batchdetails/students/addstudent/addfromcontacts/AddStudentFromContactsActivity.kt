/*
 * Lets the user pick phone contacts and adds them as students, faculty or caretakers, depending on
 * which intent extra opened the screen. onCreate sets the mode flags, configures the view model,
 * adds SelectContactsFragment and starts observing two LiveData streams. When the fragment reports
 * a selection, onContactsSelected stores it and calls the matching view-model method. A SUCCESS on
 * the add stream finishes with RESULT_OK and the chosen contacts as StudentBaseModel items. A
 * SUCCESS on the error stream shows StudentErrorDialogFragment, whose callbacks update errors,
 * open support, or open an error list screen whose OK result is passed straight back to the
 * caller.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.databinding.ActivityAddStudentFromContactsBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.tutor.batch.students.addstudent.contacts.AddContactViewModel
import co.valmera.app.ui.tutor.batch.students.errors.StudentErrorDialogFragment
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.utils.StringUtils

class AddStudentFromContactsActivity : BaseActivity(),SelectContactsFragment.SelectContactsListener
    , StudentErrorDialogFragment.StudentErrorListener{

    private var binding: ActivityAddStudentFromContactsBinding? = null
    private var batchCode: String? =null
    private var batchId:Int  = -1
    private lateinit var viewModel: AddContactViewModel
    // Read with !! in removeExistingContacts, so that path assumes onContactsSelected has already
    // stored a selection.
    private var selectedContacts:ArrayList<ContactModel>? =null
    // Kept from the last error SUCCESS so onViewErrorListClicked can forward its list, header and
    // footer.
    private var studentErrorModel:StudentErrorModel?=null
    private var isCaretakerFromEnquiry = false
    private var isCaretakerFromPayment = false
    private var isFaculty = false
    private var courseId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddStudentFromContactsBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        viewModel = ViewModelProvider(this, viewModelFactory).get(AddContactViewModel::class.java)

        // The first matching extra decides the mode, so an intent carrying both caretaker extras
        // is treated as an enquiry caretaker. Batch mode is the fallback and needs
        // PARAM_BATCH_CODE; without it the screen shows a toast, finishes, and returns before any
        // setup runs.
        if (intent.hasExtra("PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS")) {
            isCaretakerFromEnquiry = true
        } else if (intent.hasExtra("PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS")) {
            isCaretakerFromPayment = true
        } else if(intent.hasExtra("param_course_id")){
            courseId = intent.getIntExtra("param_course_id",-1)
            // The faculty flag is only read in the course and batch branches, so the caretaker
            // modes never set it.
            if(intent.hasExtra("PARAM_ADD_FACULTY"))
                isFaculty = true
        } else {
            if(intent.getStringExtra("PARAM_BATCH_CODE")==null){
                showToast(R.string.error)
                finish()
                return
            }
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            batchId = intent.getIntExtra("PARAM_BATCH_ID",-1)
            if(intent.hasExtra("PARAM_ADD_FACULTY"))
                isFaculty = true
        }

        // setupToolbar, reached through addContactsFragment, reads the mode flags, so they must be
        // set before this point.
        initViewModelData()
        addContactsFragment()
        observeViewModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any binding!! access after this point throws.
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onContactsSelected(selectedContacts: ArrayList<ContactModel>) {
        this.selectedContacts = selectedContacts
        // The branch order matches onCreate's precedence. A faculty selection goes to the
        // course-based call when a course id extra exists, and to the batch-based call otherwise.
        when {
            isCaretakerFromPayment -> {
                viewModel.addPaymentCaretakers(selectedContacts)
            }
            isCaretakerFromEnquiry -> {
                viewModel.addEnquiryCaretakers(selectedContacts)
            }
            isFaculty -> {
                if(intent.hasExtra("param_course_id"))
                    viewModel.addFacultyToCourse(selectedContacts, intent.getIntExtra("param_course_id", -1), 1)
                else
                    viewModel.addFaculty(selectedContacts,1)
            }
            else -> {
                viewModel.addStudents(selectedContacts,1)
            }
        }
    }

    private fun finishWithStudents(list: ArrayList<StudentBaseModel>?) {
        val intent = Intent()
        // A non-empty returned list filters the selection against it. A null or empty list sends
        // every selected contact back unchanged.
        if(list != null && list.size > 0) {
            intent.putParcelableArrayListExtra("param_added_students", removeExistingContacts(list))
        } else {
            intent.putParcelableArrayListExtra("param_added_students", contactsToStudents())
        }
        intent.putParcelableArrayListExtra("PARAM_ADDED_NAME_ID", viewModel.getAddedNameIdList())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun removeExistingContacts(list: ArrayList<StudentBaseModel>): ArrayList<StudentBaseModel> {
        val toBeRemoved = ArrayList<ContactModel>()
        // Every selected contact is compared with every returned student. A contact that matches
        // several students is added to toBeRemoved more than once, which removeAll tolerates.
        selectedContacts!!.forEach { contactModel ->
            list.forEach {
                // Strip spaces and dashes, then compare with the country code applied
                val studentStrippedMobile = contactModel.mobile.replace(" ".toRegex(), "").replace("-".toRegex(), "").trim { it <= ' ' }
                // return@forEach only skips this inner pass. For example, "98 765-43210" strips to
                // "9876543210" (10 characters) and is compared, while "12-34" strips to "1234" and
                // is never matched.
                if (studentStrippedMobile.length < 10)
                    return@forEach
                val studentRevisedMobile = StringUtils.getMobileWithCountryCode(studentStrippedMobile,StringUtils.getCountryCode(this))
                if (studentRevisedMobile == it.mobile)
                    toBeRemoved.add(contactModel)
            }
        }
        selectedContacts?.removeAll(toBeRemoved)
        // The result is built from the remaining selected contacts, not from the list passed in.
        return contactsToStudents()
    }

    private fun contactsToStudents(): ArrayList<StudentBaseModel> {
        val list = ArrayList<StudentBaseModel>()
        selectedContacts?.forEach {
            list.add(StudentBaseModel(it))
        }
        return list
    }

    private fun initViewModelData() {
        getActivityComponent().inject(this)
        // Falls back to an empty country ISO when the organization details are missing.
        viewModel.setCountryISO(viewModel.getOrganizationDetails()?.countryISO ?: "")
        viewModel.setBatchCode(batchCode)
    }

    private fun addContactsFragment() {
        setupToolbar()
        supportFragmentManager.beginTransaction().apply {
            val selectContactFragment=SelectContactsFragment.newInstance(false)
            add(R.id.frame_layout, selectContactFragment, SelectContactsFragment.TAG)
            // The fragment sits on the back stack, but onBackPressed finishes the activity
            // directly, so the frame is never left empty by a pop.
            addToBackStack(SelectContactsFragment.TAG)
            commit()
        }
    }

    private fun observeViewModel() {
        viewModel.getAddStudentsLiveData().observe(this, {
            observeAddStudentsState(it)
        })
        viewModel.getStudentErrorLiveData().observe(this, {
            observeStudentErrorState(it)
        })
    }

    private fun observeStudentErrorState(resource: Resource<*>) {
        // LOADING and ERROR are ignored on this stream. Only a SUCCESS with non-null data opens
        // the dialog.
        when (resource.status) {
            ResourceStatus.LOADING -> {
            }
            ResourceStatus.ERROR -> {

            }

            ResourceStatus.SUCCESS -> {
                hideLoading()
                val studentErrorModel = resource.data as StudentErrorModel?
                if (studentErrorModel != null) {
                    this.studentErrorModel = studentErrorModel
                    // The dialog receives batchCode, which is null outside batch mode.
                    val fragment = StudentErrorDialogFragment.newInstance(studentErrorModel, batchCode)
                    fragment.setListener(this)
                    fragment.show(supportFragmentManager,StudentErrorDialogFragment::class.java.name)
                }
            }
        }
    }

    private fun observeAddStudentsState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                showLoading()
            }
            // On ERROR the screen stays open, so the user can submit another selection.
            ResourceStatus.ERROR -> {
                hideLoading()
            }

            ResourceStatus.SUCCESS -> {
                hideLoading()
                // The unchecked cast accepts null, which finishWithStudents treats as "return all
                // selected contacts".
                finishWithStudents((resource.data as ArrayList<StudentBaseModel>?))
            }
        }
    }

    private fun setupToolbar() {
        binding!!.toolbar.let {
            it.setNavigationIcon(R.drawable.ic_close_cross)
            it.setTitleTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            setSupportActionBar(it)
        }
        // The caretaker modes take priority for the title, then faculty, then the student default.
        if (isCaretakerFromEnquiry || isCaretakerFromPayment) {
            supportActionBar?.setTitle(R.string.add_caretaker)
        } else {
            if (isFaculty)
                supportActionBar?.setTitle(R.string.add_faculty)
            else
                supportActionBar?.setTitle(R.string.add_student)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onErrorListUpdated(errorList:ArrayList<ContactErrorModel>) {
        this.viewModel.updateContactErrors(errorList)
    }

    override fun onHelpAndSupportClicked() {
        // The check uses the organization's own support deeplink, but the link actually opened
        // comes from the data manager.
        if (viewModel.getOrganizationDetails()?.helpAndSupport?.deeplink != null) {
            DeepLinkHandler.openDeeplink(
                this,
                viewModel.dataManager.getSupportDeeplink(),
                viewModel.getCurrentUser().type
            )
        }
    }

    override fun onViewErrorListClicked() {
        val intent = Intent(this, StudentErrorListInfoActivity::class.java)
        intent.putParcelableArrayListExtra("extra_param_error_list",studentErrorModel?.errorList)
        intent.putExtra("extra_param_header",studentErrorModel?.header)
        intent.putExtra("extra_param_footer",studentErrorModel?.footer)
        intent.putExtra("extra_param_batch_code",batchCode)
        // This request code must match the check in onActivityResult.
        startActivityForResult(intent, 3250)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 3250){
            // Any result other than OK leaves this screen open so the user can continue.
            if(resultCode == Activity.RESULT_OK){
                // The result data is the data returned by the error list screen.
                setResult(Activity.RESULT_OK,data)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Finishing without setResult returns the default canceled result to the caller.
        finish()
    }
}
