/*
 * Adds a parent to a student, or edits an existing parent's name, mobile number and email.
 * onCreate reads the ids and contact values from intent extras and picks edit mode when a number
 * or email was passed. It also reads the organization's mobile regex, country code and save-info
 * type from the presenter to decide which fields are mandatory. Save validates the fields in a
 * fixed order and calls the presenter's update or add method, and onParentSaved then returns
 * RESULT_OK. A contact picked on the contacts screen (request code 101) is reduced to digits and
 * fills the name and number fields.
 */
package co.valmera.app.ui.common.userprofile.editparent

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import kotlinx.android.synthetic.main.activity_add_edit_parent.*
import co.valmera.app.analytics.events.EventLogger
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.modules.profile.parent.AddEditParentPresenter
import co.valmera.app.ui.modules.profile.parent.AddEditParentView
import co.valmera.app.utils.AppConstants
import javax.inject.Inject

class AddEditParentActivity : BaseActivity(), AddEditParentView {

    companion object

    /**
     * Set in initPresenter; onCreate and getCountryCode both read it, so injection must happen
     * before either runs.
     */
    @Inject
    lateinit var presenter: AddEditParentPresenter<AddEditParentView>

    private var userEmail: String? = ""
    private var userNumber: String? = ""
    private var userName: String? = ""
    /**
     * Built in onCreate from the organization's mobile regex; stays null when there is none, and
     * is passed as-is to ViewUtils.isValidMobile.
     */
    private var mobileRegexPattern: Regex? = null
    /**
     * Becomes -1 when the intent lacks the extra; null also falls back to -1 when the value is
     * sent to the presenter.
     */
    private var studentId: Int? = -1
    private var parentId: Int? = -1
    /**
     * Both mandatory flags are derived in onCreate from saveUserInfoType and drive the emptiness
     * checks and the required markers.
     */
    private var isMobileMandatory = false
    private var isEmailMandatory = false
    /**
     * True when the intent supplied a non-empty number or email; on save it selects update instead
     * of add.
     */
    private var isEditMode = false
    private var signedUpType = AppConstants.YesNo.NO.getValue()
    /**
     * Keeps MOBILE when the organization supplies no type.
     */
    private var saveUserInfoType = AppConstants.SaveUserInfoType.MOBILE.getValue()
    /**
     * Stripped from the front of a passed-in number before it is shown.
     */
    private var countryCode = ""

    private fun onAddFromContactsClick(view: View) {
        // Request code 101 is matched in onActivityResult to read the picked contact.
        startActivityForResult(AddParentFromContactsActivity.Companion.createIntent(this, true), 101)
    }

    private fun onSaveClick(view: View) {
        hideKeyboard()
        // Branches are checked top to bottom and stop at the first failure, so emptiness is
        // reported before length and format. For example, an empty name with an empty mandatory
        // number shows only the name error.
        when {
            etName.text.isNullOrEmpty() -> {
                showMessage(getString(R.string.name_cant_be_empty))
                return
            }
            (TextUtils.isEmpty(etNumber.text) && isMobileMandatory) -> {
                showMessage(getString(R.string.mobile_no_cant_be_empty))
                return
            }
            (TextUtils.isEmpty(etEmail.text) && isEmailMandatory) -> {
                showMessage(getString(R.string.email_id_cant_be_empty))
                return
            }
            // The !! cannot throw here because the first branch already rejected a null or empty
            // name; a two-letter name such as "Al" stops here.
            etName.text!!.length < 3 -> {
                showMessage(getString(R.string.name_should_be_at_least_3_char))
                return
            }
            ((saveUserInfoType == AppConstants.SaveUserInfoType.MOBILE.getValue() || saveUserInfoType == AppConstants.SaveUserInfoType.BOTH.getValue()) && !ViewUtils.isValidMobile(etNumber.text.toString(), mobileRegexPattern)) -> {
                showMessage(getString(R.string.invalid_mobile_info))
                return
            }
            ((saveUserInfoType == AppConstants.SaveUserInfoType.EMAIL.getValue() || saveUserInfoType == AppConstants.SaveUserInfoType.BOTH.getValue()) && !ViewUtils.isValidEmail(etEmail.text.toString())) -> {
                showMessage(getString(R.string.invalid_error_info))
                return
            }
            else -> {
                // Edit mode updates by parentId with the PARENT user type; add mode attaches the
                // new parent to studentId.
                if (isEditMode) {
                    EventLogger.Companion.logEvent("Profile_Parent Edit Save", hashMapOf(), this)
                    presenter.updateParent(etName.text.toString(), etNumber.text.toString(), etEmail.text.toString(), parentId
                            ?: -1, AppConstants.UserType.PARENT.getValue())
                } else {
                    EventLogger.Companion.logEvent("Profile_Parent Add Save", hashMapOf(), this)
                    presenter.addParent(etName.text.toString(), etNumber.text.toString(), etEmail.text.toString(), studentId
                            ?: -1)
                }
            }
        }
    }

    private fun onCancelClick(view: View) {
        onBackPressed()
    }

    /**
     * Overwrites both fields; onActivityResult calls it after a contact is picked.
     */
    open fun fillContactDetails(name: String, mobile: String) {
        etName.setText(name)
        etNumber.setText(mobile)
    }

    fun initPresenter() {
        getActivityComponent().inject(this)
        // Attaching this view lets the presenter call back onParentSaved and getCountryCode.
        presenter.onAttach(this)
    }

    override fun onParentSaved() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (101 == requestCode && resultCode == RESULT_OK) {
            // A cancelled pick, a null intent or a missing extra leaves the fields untouched.
            if (data == null || !data.hasExtra("name") || !data.hasExtra("number")) return

            val contactName = data.getStringExtra("name")
            var contactNumber = data.getStringExtra("number")
            // Keep digits only
            contactNumber = contactNumber?.replace(Regex("[^0-9]"), "")?.trim()

            var contactNumber10Digit: String? = contactNumber

            // Drop a leading "91" from 12-digit numbers
            if (contactNumber != null && contactNumber.length > 10 && contactNumber.startsWith("91") && contactNumber.length == 12 ) {
                contactNumber10Digit = contactNumber.substring(2)
            }

            // Fields are filled only when both the name and the number are present.
            if (contactNumber10Digit != null && contactName  != null) {
                fillContactDetails(contactName, contactNumber10Digit)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_parent)
        // Must run before the presenter is read below.
        initPresenter()
        studentId = intent.getIntExtra("EXTRA_STUDENT_ID", -1)
        parentId = intent.getIntExtra("EXTRA_PARENT_ID", -1)
        userName = intent.getStringExtra("EXTRA_USER_NAME")
        userNumber = intent.getStringExtra("EXTRA_USER_NUMBER")
        userEmail = intent.getStringExtra("EXTRA_USER_EMAIL")
        signedUpType = intent.getIntExtra("SIGNED_UP_KEY", AppConstants.YesNo.NO.getValue())

        // Null when there are no organization details or no regex.
        mobileRegexPattern = presenter.getOrganizationDetails()?.getMobileRegex()?.let { Regex(it) }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (userName != null) etName.setText(userName)
        if (userEmail != null) {
            etEmail.setText(userEmail)
            // When ViewUtils.isEditable rejects signedUpType, the email field is disabled and gets
            // the disabled background.
            etEmail.isEnabled = ViewUtils.isEditable(signedUpType)
            if (!ViewUtils.isEditable(signedUpType)) {
                etEmail.setBackgroundResource(R.drawable.shape_rectangle_disabled)
            }
        }
        // Only a non-empty number or email from the intent selects edit mode. A name alone still
        // opens in add mode, which shows the contacts shortcut and the banner.
        if (ViewUtils.isNotEmpty(userNumber) || ViewUtils.isNotEmpty(userEmail)) {
            isEditMode = true
            supportActionBar?.setTitle(getString(R.string.edit_parent))
        } else {
            isEditMode = false
            supportActionBar?.setTitle(getString(R.string.add_parent))
            etNumber.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            etEmail.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            llAddFromContacts.visibility = View.VISIBLE
            tvBanner.visibility = View.VISIBLE
        }
        if (ViewUtils.isNotEmpty(userNumber)) {
            // For example, with a country code of "91", "+91-98765 43210" becomes "919876543210"
            // and then "9876543210" after the prefix is stripped.
            userNumber = userNumber?.replace(Regex("[^0-9]"), "")?.trim()
            presenter.getOrganizationDetails()?.getCountryISO()?.let {
                countryCode = it
            }
            // Strip the country prefix from the stored number
            if (userNumber != null && userNumber!!.startsWith(countryCode)) userNumber = userNumber?.substring(countryCode.length)
            etNumber.setText(userNumber)
            etNumber.isEnabled = ViewUtils.isEditable(signedUpType)
            // Here the background follows isSignedUp, while the enabled state above follows
            // isEditable.
            if (ViewUtils.isSignedUp(signedUpType)) {
                etNumber.setBackgroundResource(R.drawable.shape_rectangle_disabled)
            }
        }

        saveUserInfoType = presenter.getOrganizationDetails()?.getSaveUserInfoType() ?: saveUserInfoType
        // BOTH makes both fields mandatory, and the red markers below mirror these flags.
        isMobileMandatory = (saveUserInfoType == AppConstants.SaveUserInfoType.MOBILE.getValue() || saveUserInfoType == AppConstants.SaveUserInfoType.BOTH.getValue())
        isEmailMandatory = (saveUserInfoType == AppConstants.SaveUserInfoType.EMAIL.getValue() || saveUserInfoType == AppConstants.SaveUserInfoType.BOTH.getValue())

        mandatory_number.visibility = ViewUtils.toVisibility(isMobileMandatory)
        mandatory_email.visibility = ViewUtils.toVisibility(isEmailMandatory)

        // Listeners are attached last, after the mode and mandatory flags are final.
        llAddFromContacts.setOnClickListener { onAddFromContactsClick(it) }
        btnSave.setOnClickListener { onSaveClick(it) }
        btnCancel.setOnClickListener { onCancelClick(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home ends with true after going back; any other item is left to the superclass.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Reads the presenter on each call rather than the countryCode field, which is only set when a
     * number was passed in; returns "" without organization details.
     */
    override fun getCountryCode(): String {
        return presenter.getOrganizationDetails()?.getCountryISO() ?: ""
    }

}
