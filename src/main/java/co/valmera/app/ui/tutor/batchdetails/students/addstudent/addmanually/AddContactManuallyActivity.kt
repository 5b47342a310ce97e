/*
 * Collects one contact (name, mobile, email) for a batch, checks it, and sends it through
 * AddContactViewModel, either as a new contact list or as a contact attached to an existing
 * student. onCreate needs the batch code and add type extras, then injects the view model, picks
 * the visible fields from the organization details and starts observing results. A successful add
 * returns the entered contact to the caller and closes the screen. An error payload opens
 * StudentErrorDialogFragment, and this activity handles its callbacks to resolve errors, open
 * help, or list the errors.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.databinding.ActivityAddContactBinding
import co.valmera.app.ui.base.Status
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.tutor.batch.students.addstudent.contacts.AddContactViewModel
import co.valmera.app.ui.tutor.batch.students.errors.StudentErrorDialogFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler

class AddContactManuallyActivity : BaseActivity(), StudentErrorDialogFragment.StudentErrorListener {

    /**
     * Only the nullable backing field is stored; the binding getter throws if it is read before
     * onCreate inflates the layout.
     */
    private var _binding: ActivityAddContactBinding? = null
    val binding: ActivityAddContactBinding
        get() = _binding!!
    lateinit var viewModel: AddContactViewModel

    var isInternational: Boolean = false
    /**
     * These two flags are set by setupFieldVisibility and decide which checks submitContact runs.
     */
    var isMobileEnabled: Boolean = false
    var isEmailEnabled: Boolean = false
    var batchCode: String? = null
    var addType: Int = 0
    var mobileRegex: Regex? = null
    var saveUserInfoType: Int = AppConstants.SaveUserInfoType.MOBILE.value
    /**
     * Holds the contacts from the latest submit, which buildStudentList turns into the result once
     * the add succeeds.
     */
    var contacts: ArrayList<ContactModel>? = null
    /**
     * Kept from the last error result so onViewErrorListClicked can pass its list, header and
     * footer on.
     */
    var studentErrorModel: StudentErrorModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityAddContactBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing batch code or add type ends the screen with an error toast. initViewModel must
        // run before setupFieldVisibility, because that method reads the organization details from
        // the view model.
        if (intent != null && intent.getStringExtra("PARAM_BATCH_CODE") != null && intent.hasExtra("param_add_type")) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            // hasExtra was already checked, so the default 4 is used only if the stored value is
            // not an int.
            addType = intent.getIntExtra("param_add_type", 4)
            initViewModel()
            setupFieldVisibility()
            observeViewModel()
        } else {
            showToast(getString(R.string.error))
            finish()
        }
    }

    private fun initViewModel() {
        getComponent().inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[AddContactViewModel::class.java]
        // Falls back to an empty country ISO when there are no organization details or they have
        // no countryISO.
        viewModel.setCountryIso(viewModel.getOrganizationDetails()?.countryISO ?: "")
        viewModel.setBatchCode(batchCode)
    }

    private fun observeViewModel() {
        viewModel.addStudentResult.observe(this) { result ->
            when (result.status) {
                Status.SUCCESS -> {
                    hideLoading()
                    // The caller gets RESULT_OK with the submitted contacts as StudentBaseModel
                    // items.
                    Intent().apply {
                        putParcelableArrayListExtra("param_added_students", buildStudentList())
                    }.also {
                        setResult(Activity.RESULT_OK, it)
                    }
                    finish()
                }
                // An error only hides the loader, so the form stays open for another try.
                Status.ERROR -> { hideLoading() }
                Status.LOADING -> showLoading()
                else -> {}
            }
        }
        viewModel.studentErrorResult.observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    hideLoading()
                    // A success with null data is ignored. Setting the listener to this activity
                    // sends the dialog's callbacks to the overrides at the end of the class.
                    resource.data?.let { errorModel ->
                        studentErrorModel = errorModel
                        StudentErrorDialogFragment.newInstance(errorModel, batchCode).apply {
                            setListener(this@AddContactManuallyActivity)
                            show(supportFragmentManager, StudentErrorDialogFragment::class.java.name)
                        }
                    }
                }
                else -> {}
            }

        }
    }

    private fun buildStudentList(): ArrayList<StudentBaseModel> {
        val studentList = ArrayList<StudentBaseModel>()
        // Returns an empty list if nothing was submitted.
        contacts?.forEach { contactModel ->
            studentList.add(StudentBaseModel(contactModel))
        }
        return studentList
    }

    private fun setupFieldVisibility() {
        // If the organization details or their setting are missing, the field mode falls back to
        // MOBILE.
        saveUserInfoType = viewModel.getOrganizationDetails()?.saveUserInfoType
                ?: AppConstants.SaveUserInfoType.MOBILE.value

        // Stays null when the organization gives no pattern; that null is passed to
        // ViewUtils.isValidMobile.
        mobileRegex = viewModel.getOrganizationDetails()?.mobileRegex?.let { Regex(it) }
        isInternational = ViewUtils.isInternational(viewModel.getOrganizationDetails()?.isInternational)

        setupToolbar()

        // BOTH shows both fields, EMAIL shows only email, and any other value, MOBILE included,
        // shows only mobile.
        when {
            saveUserInfoType == AppConstants.SaveUserInfoType.BOTH.value -> {
                isMobileEnabled = true
                isEmailEnabled = true
                binding.llEnterDetails.llMobile.visibility = View.VISIBLE
                binding.llEnterDetails.llEmail.visibility = View.VISIBLE

            }
            saveUserInfoType == AppConstants.SaveUserInfoType.EMAIL.value -> {
                isMobileEnabled = false
                isEmailEnabled = true
                binding.llEnterDetails.llEmail.visibility = View.VISIBLE
                binding.llEnterDetails.llMobile.visibility = View.GONE
            }
            else -> {
                isMobileEnabled = true
                isEmailEnabled = false
                binding.llEnterDetails.llMobile.visibility = View.VISIBLE
                binding.llEnterDetails.llEmail.visibility = View.GONE
            }
        }
    }

    private fun setupToolbar() {
        // The toolbar is looked up by id rather than through the binding.
        val toolbar = findViewById<Toolbar>(co.valmera.app.R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)
        // add type 5 adds a parent, anything else a student
        if (addType == 5) {
            supportActionBar?.setTitle(R.string.add_parent)
        } else {
            supportActionBar?.setTitle(R.string.add_student)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val item = menu?.findItem(R.id.option_1)
        item?.setTitle(R.string.done)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closing through home sets no result, so the caller gets Android's default cancelled
            // result.
            android.R.id.home -> finish()
            R.id.option_1 -> submitContact()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun submitContact() {
        hideKeyboard()
        // Checks run in order and only the first failure is shown, because every emptiness check
        // comes before the length and format checks. For example, a name of "Al" with an empty
        // mobile while mobile is enabled reports the missing number, not the three-character rule.
        when {
            binding.llEnterDetails.etName.text.isEmpty() -> showMessage(getString(R.string.name_cannot_empty))
            isMobileEnabled && binding.llEnterDetails.etMobile.text.isEmpty() -> showMessage(getString(R.string.mandatory_number))
            isEmailEnabled && binding.llEnterDetails.etEmail.text.isEmpty() -> showMessageRes(R.string.mandatory_email)
            binding.llEnterDetails.etName.text.length < 3 -> showMessageRes(R.string.name_should_be_at_least_3_char)
            isMobileEnabled && !ViewUtils.isValidMobile(binding.llEnterDetails.etMobile.text.toString(), mobileRegex) -> showMessage(getString(R.string.enter_valid_mobile_numer))
            isEmailEnabled && !ViewUtils.isValidEmail(binding.llEnterDetails.etEmail.text.toString()) -> showMessage(getString(R.string.enter_valid_email_id))
            else -> {
                // Each valid submit replaces the list with a new one holding a single contact.
                contacts = ArrayList()
                val contactModel = ContactModel().apply {
                    name = binding.llEnterDetails.etName.text.toString()
                    mobile = binding.llEnterDetails.etMobile.text.toString()
                    email = binding.llEnterDetails.etEmail.text.toString()
                }
                contacts?.add(contactModel)

                // Add type 4 sends the list as new contacts. Any other type needs a non-zero
                // param_student_id extra; when it is missing or 0, nothing is sent.
                if (addType == 4) {
                    contacts?.let {
                        viewModel.addContacts(it)
                    }
                } else if (intent.getIntExtra("param_student_id", 0) != 0) {
                    viewModel.addStudentContact(contactModel, intent.getIntExtra("param_student_id", 0))
                }
            }
        }
    }


    // listener for student error resolution
    override fun onStudentErrorsSubmitted(errorList: java.util.ArrayList<ContactErrorModel>) {
        // Passes the corrections made in the dialog back to the view model.
        viewModel.resolveErrors(errorList)
    }

    override fun onHelpAndSupportClicked() {
        // Opens the org's help and support link, when it has one.
        viewModel.getOrganizationDetails()?.helpAndSupport?.deeplink?.let {
            // The deep link is opened with the current user's type.
            DeepLinkHandler.openDeeplink(this, it, viewModel.getCurrentUser().type)
        }
    }

    override fun onViewErrorListClicked() {
        // Opens the error list with request code 3250. If no error result has arrived, the error
        // list, header and footer extras are null.
        startActivityForResult(
            Intent(this, StudentErrorListInfoActivity::class.java)
                .putParcelableArrayListExtra("extra_param_error_list", studentErrorModel?.errorList)
                .putExtra("extra_param_header", studentErrorModel?.header)
                .putExtra("extra_param_footer", studentErrorModel?.footer)
                .putExtra("extra_param_batch_code", this@AddContactManuallyActivity.batchCode),
            3250)
    }
}
