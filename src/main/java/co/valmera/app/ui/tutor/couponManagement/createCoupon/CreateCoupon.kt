/*
 * Drives the screen where a tutor creates or edits a coupon. The form holds a name, a code, a
 * public or private type, a course scope, a total usage limit, a per-student usage limit and a
 * visibility switch. Submitting writes the form into a CouponCreateModel, serializes it with Gson
 * and passes it to CouponCourseDetails. onCreate must run first: it injects and attaches the
 * presenter, builds the toolbar and the bottom sheet, reads the intent extras, fills the form in
 * edit mode, and then wires the watchers and listeners. Each text edit and each availability reply
 * from the presenter reruns validateForm, which stores a formState that onSubmitClick reads to
 * decide between showing field errors and moving on.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@Suppress("NAME_SHADOWING")
class CreateCoupon : BaseActivity(), CouponView {
    /**
     * Answers coupon-code availability checks. injectDependencies attaches this activity to it,
     * and it reports back through onCouponCodeValid or onCouponCodeInvalid.
     */
    @Inject
    lateinit var presenter: CouponPresenter<CouponView>

    /**
     * One Gson instance reads the coupon models from the intent extras and serializes the built
     * model for the next screen.
     */
    private val gson = Gson()

    /**
     * Holds the model from the last buildCouponModel call, which is the same object as
     * editCouponBundleModel.
     */
    private var couponModel: CouponCreateModel? = null
    /**
     * Comes from the PARAM_EDIT_COUPON extra. When it is true, the form is prefilled, the type and
     * code are locked, no availability watcher is set up, and the flag is forwarded to
     * CouponCourseDetails.
     */
    private var isEditMode: Boolean = false
    /**
     * Deserialized from PARAM_COUPON_BUNDLE. buildCouponModel writes the form values into this
     * same instance and casts it to non-null, so this extra has to be supplied for a submit to go
     * through.
     */
    private var editCouponBundleModel: CouponCreateModel? = null
    /**
     * The existing coupon read from PARAM_COUPON_CODE. It is used only to prefill the form in edit
     * mode.
     */
    private var editCouponListModel: CouponListModel? = null
    /**
     * Receives each trimmed code longer than four characters. It is created only in
     * setupCouponCodeWatcher, so it stays null in edit mode.
     */
    private var couponCodeSubject: PublishSubject<String>? = null
    /**
     * The subscription to couponCodeSubject, released in onDestroy.
     */
    private var couponCodeDisposable: Disposable? = null
    /**
     * Starts at 0 until validateForm first runs. After that it is 1 for a failing form and 2 for a
     * passing one, and onSubmitClick moves on only at 2.
     */
    private var formState = 0
    /**
     * Starts true so a form can pass before any check returns. onCouponCodeInvalid sets it false
     * and onCouponCodeValid sets it back. In edit mode no check is sent, so it stays true.
     */
    private var isCodeAvailable = true
    /**
     * Created once in setupBottomSheet and reused for both info texts. showBottomSheet swaps its
     * contents before each show.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetView: View? = null
    /**
     * Filled lazily by findCachedView, keyed by view id.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * The listener objects are kept so populateEditForm can detach and reattach them around checks
     * it sets in code.
     */
    private var unlimitedCheckListener: CompoundButton.OnCheckedChangeListener? = null
    private var perStudentCheckListener: CompoundButton.OnCheckedChangeListener? = null
    /**
     * getSheetTexts matches these keys to pick which info texts to show.
     */
    private var couponTypeInfoKey = "COUPON_TYPE_INFO"
    private var couponMinimumInfoKey = "COUPON_MINIMUM_INFO"

    /**
     * One watcher is shared by the name, code, total and per-student fields. It updates the edited
     * field's inline error, then revalidates the whole form.
     */
    private val formTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val text = s ?: return
            // The watcher is shared, so the edited field is found by comparing its text with the changed one
            when {
                // A name under 3 characters shows the length error. Otherwise the error is hidden
                // and its text is reset to the field_required default.
                findCachedView<EditText>(R.id.couponName)?.text.hashCode() == text.hashCode() -> {
                    if (text.length < 3) {
                        findCachedView<TextView>(R.id.couponNameError)?.apply {
                            visibility = View.VISIBLE
                            setText(getString(R.string.offer_name_atleast_3_char))
                        }
                    } else {
                        findCachedView<TextView>(R.id.couponNameError)?.apply {
                            visibility = View.GONE
                            setText(getString(R.string.field_required))
                        }
                    }
                }
                // Any edit to a limit field clears its error. The zero check for limits is redone
                // only on submit.
                findCachedView<EditText>(R.id.editCodeMaximum)?.text.hashCode() == text.hashCode() -> {
                    findCachedView<TextView>(R.id.editCodeMaximumError)?.visibility = View.GONE
                }
                findCachedView<EditText>(R.id.editStudentMaximum)?.text.hashCode() == text.hashCode() -> {
                    findCachedView<TextView>(R.id.editStudentMaximumError)?.visibility = View.GONE
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {
            // Runs after every change to any of the four fields, so the button background follows
            // the form state.
            validateForm()
        }
    }

    /**
     * Switches total usage between locked "unlimited" text and an editable default of 1000. The
     * per-student row is offered only while the total is unlimited. Checking shows the row with
     * its box unchecked. Unchecking hides the row and resets per-student to 1.
     */
    private fun onUnlimitedCheckChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        findCachedView<EditText>(R.id.editStudentMaximum)?.let {
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.isClickable = true
        }
        // Unchecking this box fires onPerStudentCheckChanged if it was checked, which writes "1"
        // into the per-student field before the branch below runs.
        findCachedView<CheckBox>(R.id.chk_per_student)?.isChecked = false
        // Focus is cleared from every field so that no cursor stays on a field that is about to be
        // locked or rewritten.
        findCachedView<EditText>(R.id.couponName)?.clearFocus()
        findCachedView<EditText>(R.id.couponCode)?.clearFocus()
        findCachedView<EditText>(R.id.editCodeMaximum)?.clearFocus()
        findCachedView<EditText>(R.id.editStudentMaximum)?.clearFocus()
        if (isChecked) {
            // The unlimited text passes validateForm, because that method compares it
            // case-insensitively with the same string resource.
            findCachedView<EditText>(R.id.editCodeMaximum)?.setText(getString(R.string.unlimited))
            Toast.makeText(this@CreateCoupon, getString(R.string.usage_set_to_unlimited), Toast.LENGTH_SHORT).show()
            findCachedView<RelativeLayout>(R.id.rl_usage_per_student_checkbox)?.visibility = View.VISIBLE
            findCachedView<CheckBox>(R.id.chk_per_student)?.isChecked = false
            findCachedView<EditText>(R.id.editCodeMaximum)?.let {
                it.isFocusable = false
                it.isFocusableInTouchMode = false
                it.isClickable = false
            }
        } else {
            findCachedView<EditText>(R.id.editCodeMaximum)?.apply {
                // setText fires formTextWatcher, so the form is revalidated with the new default.
                setText("1000")
                setSelection(text.toString().length)
            }
            findCachedView<RelativeLayout>(R.id.rl_usage_per_student_checkbox)?.visibility = View.GONE
            findCachedView<TextView>(R.id.editStudentMaximumError)?.visibility = View.GONE
            findCachedView<EditText>(R.id.editStudentMaximum)?.apply {
                setText("1")
                setSelection(1)
            }
            findCachedView<EditText>(R.id.editCodeMaximum)?.let {
                it.isFocusable = true
                it.isFocusableInTouchMode = true
                it.isClickable = true
            }
        }
    }

    /**
     * Flipping isChecked in code fires the same change listener a tap on the box would, so the
     * label behaves like the box itself.
     */
    private fun onUnlimitedLabelClick(it: View?) {
        findCachedView<CheckBox>(R.id.chk_coupon_unlimited)?.let {
            it.isChecked = !it.isChecked
        }
    }

    /**
     * Locks the per-student field at the unlimited text, or restores it as an editable field
     * holding 1.
     */
    private fun onPerStudentCheckChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        findCachedView<EditText>(R.id.couponName)?.clearFocus()
        findCachedView<EditText>(R.id.couponCode)?.clearFocus()
        findCachedView<EditText>(R.id.editCodeMaximum)?.clearFocus()
        findCachedView<EditText>(R.id.editStudentMaximum)?.clearFocus()
        if (isChecked) {
            findCachedView<EditText>(R.id.editStudentMaximum)?.let {
                it.setText(getString(R.string.unlimited))
                it.isFocusable = false
                it.isFocusableInTouchMode = false
                it.isClickable = false
            }
        } else {
            findCachedView<EditText>(R.id.editStudentMaximum)?.let {
                it.setText("1")
                it.setSelection(1)
                it.isFocusable = true
                it.isFocusableInTouchMode = true
                it.isClickable = true
            }
        }
    }

    private fun onPerStudentLabelClick(it: View?) {
        findCachedView<CheckBox>(R.id.chk_per_student)?.let {
            it.isChecked = !it.isChecked
        }
    }

    private fun onSubmitClick(it: View?) {
        findCachedView<EditText>(R.id.couponCode)?.apply {
            // Uppercasing uses Locale.ROOT to avoid locale-specific case mapping. setText fires
            // the watchers, so in create mode the uppercased code is also sent for an availability
            // check. setSelection puts the cursor back at the end.
            setText(text.toString().uppercase(Locale.ROOT))
            setSelection(text.toString().length)
        }
        // Any state other than 2, including 0 before the first validation, reruns the per-field
        // checks only to show inline errors and then shows a toast. Nothing is sent.
        if (formState != 2) {
            findCachedView<EditText>(R.id.couponName)?.text.toString().trim().let {
                when {
                    it == "" -> findCachedView<TextView>(R.id.couponNameError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.field_required)
                    }
                    it.length < 3 -> findCachedView<TextView>(R.id.couponNameError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.offer_name_atleast_3_char)
                    }
                    else -> {
                        findCachedView<TextView>(R.id.couponNameError)?.visibility = View.GONE
                    }
                }
            }
            findCachedView<EditText>(R.id.couponCode)?.text.toString().trim().let {
                when {
                    it == "" -> findCachedView<TextView>(R.id.couponCodeError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.field_required)
                    }
                    it.length < 5 -> findCachedView<TextView>(R.id.couponCodeError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.coupon_code_atleast_5_char)
                    }
                    else -> {
                        findCachedView<TextView>(R.id.couponCodeError)?.visibility = View.GONE
                    }
                }
            }
            findCachedView<EditText>(R.id.editStudentMaximum)?.text.toString().trim().let {
                when {
                    it == "" -> findCachedView<TextView>(R.id.editStudentMaximumError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.field_required)
                    }
                    // The unlimited text is excluded before toInt, so only digit text is parsed.
                    // For example, "0" shows the usage error and "5" hides it.
                    it.isNotBlank() && !it.equals(getString(R.string.unlimited), true) && it.toInt() == 0 -> findCachedView<TextView>(R.id.editStudentMaximumError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.usqage_should_not_0)
                    }
                    else -> {
                        findCachedView<TextView>(R.id.editStudentMaximumError)?.visibility = View.GONE
                    }
                }
            }
            findCachedView<EditText>(R.id.editCodeMaximum)?.text.toString().trim().let {
                when {
                    it == "" -> findCachedView<TextView>(R.id.editCodeMaximumError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.field_required)
                    }
                    // An unlimited total leaves its error view as it is.
                    it.equals(getString(R.string.unlimited), true) -> {

                    }
                    it.isNotBlank() && it.toInt() == 0 -> findCachedView<TextView>(R.id.editCodeMaximumError)?.apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.number_of_times_code_can_be_used_cant_0)
                    }
                    else -> {
                        findCachedView<TextView>(R.id.editCodeMaximumError)?.visibility = View.GONE
                    }
                }
            }
            // The toast is shown even if each check above passed, because formState alone decides
            // whether the form moves on.
            showToast(getString(R.string.enter_all_compulsory_fields))
        } else {
            // With a valid form, the two limits are compared only when the total is not unlimited
            // and both fields are non-blank. For example, a total of 10 with 20 per student shows
            // a message and stays on the screen, while 20 and 20 proceeds. An unlimited total goes
            // straight on.
            val checkUnlimited = findCachedView<CheckBox>(R.id.chk_coupon_unlimited)?.isChecked
            val code = findCachedView<EditText>(R.id.editCodeMaximum)?.text
            val student = findCachedView<EditText>(R.id.editStudentMaximum)?.text
            if (checkUnlimited == false && code?.isNotBlank() == true && student?.isNotBlank() == true) {
                if (findCachedView<EditText>(R.id.editCodeMaximum)?.text.toString().toInt() < findCachedView<EditText>(R.id.editStudentMaximum)?.text.toString().toInt()) {
                    showMessage(getString(R.string.number_of_times_code_not_greater_than_usage))
                } else {
                    openCourseDetails()
                }
            } else {
                openCourseDetails()
            }
        }
    }

    /**
     * Both info icons share one sheet. Its text is replaced just before it is shown.
     */
    private fun onCourseSelectionInfoClick(it: View?) {
        showBottomSheet(getSheetTexts(couponMinimumInfoKey))
        bottomSheetDialog?.show()
    }

    private fun onCouponTypeInfoClick(it: View?) {
        showBottomSheet(getSheetTexts(couponTypeInfoKey))
        bottomSheetDialog?.show()
    }

    private fun onBottomSheetDoneClick(it: View?) {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Called on the main thread for each code emitted by the subject. A blank code clears the tick
     * and hides the error instead of asking the presenter.
     */
    private fun onCouponCodeTyped(s: String) {
        if (s.isNotBlank())
            presenter.checkCouponCodeAvailability(s)
        else {
            findCachedView<ImageView>(R.id.greenTick)?.visibility = View.GONE
            findCachedView<TextView>(R.id.couponCodeError)?.apply {
                text = getString(R.string.field_required)
                visibility = View.GONE
            }
        }
    }

    /**
     * Errors from the code stream are only printed. After an error, RxJava ends the subscription,
     * so later codes are no longer checked.
     */
    private fun logError(it: Throwable) {
        it.printStackTrace()
    }

    /**
     * Prefills the form from an existing coupon. The type radios and the code field are disabled
     * so neither can change while editing. The green tick is shown without an availability check.
     */
    private fun populateEditForm(editCouponListModel: CouponListModel?) {
        editCouponListModel?.let {
            // A couponType other than these two leaves both radios as the layout set them.
            when (it.couponType) {
                "PRIVATE" -> findCachedView<RadioButton>(R.id.privateCoupon)?.isChecked = true
                "PUBLIC" -> findCachedView<RadioButton>(R.id.publicCoupon)?.isChecked = true
            }

            disableView(findCachedView(R.id.publicCoupon))
            disableView(findCachedView(R.id.privateCoupon))

            findCachedView<EditText>(R.id.couponName)?.apply {
                setText(it.name.toString())
                setSelection(text.toString().length)
            }
            findCachedView<EditText>(R.id.couponCode)?.apply {
                setText(it.code.toString())
                setSelection(text.toString().length)
            }
            findCachedView<ImageView>(R.id.greenTick)?.visibility = View.VISIBLE
            findCachedView<EditText>(R.id.couponCode)?.let {
                disableView(it)
            }
            if (it.applicableToAllCourses == true) {
                findCachedView<RadioButton>(R.id.assignAll)?.isChecked = true
            } else {
                findCachedView<RadioButton>(R.id.assignSpecific)?.isChecked = true
            }
            // A limit of -1 means unlimited, matching what buildCouponModel writes back. A null
            // limit is treated as 0.
            val totalLimit = it.totalLimit ?: 0
            if (totalLimit == -1) {
                findCachedView<CheckBox>(R.id.chk_coupon_unlimited)?.apply {
                    // Detaching the listener keeps onUnlimitedCheckChanged from running, which
                    // would toast and reset the per-student box. onCreate calls this before the
                    // listener fields are assigned, so the reattach sets null here, and onCreate
                    // attaches the real listeners afterwards.
                    setOnCheckedChangeListener(null)
                    isChecked = true
                    findCachedView<EditText>(R.id.editCodeMaximum)?.apply {
                        setText(getString(R.string.unlimited))
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = false
                    }
                    findCachedView<RelativeLayout>(R.id.rl_usage_per_student_checkbox)?.visibility = View.VISIBLE
                    setOnCheckedChangeListener(unlimitedCheckListener)
                }
            } else {
                findCachedView<EditText>(R.id.editCodeMaximum)?.apply {
                    setText(totalLimit.toString())
                    setSelection(text.toString().length)
                }
                findCachedView<RelativeLayout>(R.id.rl_usage_per_student_checkbox)?.visibility = View.GONE
            }
            val perStudentLimit = it.userLimit ?: 0
            if (perStudentLimit == -1) {
                findCachedView<CheckBox>(R.id.chk_per_student)?.apply {
                    setOnCheckedChangeListener(null)
                    isChecked = true
                    findCachedView<EditText>(R.id.editStudentMaximum)?.apply {
                        setText(getString(R.string.unlimited))
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isClickable = false
                    }
                    setOnCheckedChangeListener(perStudentCheckListener)
                }
            } else {
                findCachedView<EditText>(R.id.editStudentMaximum)?.apply {
                    setText(perStudentLimit.toString())
                    setSelection(text.toString().length)
                }
            }

            // A null visibility shows the switch as off.
            findCachedView<Switch>(R.id.toggle)?.isChecked = it.visible ?: false

            // Called explicitly because formTextWatcher is not yet attached when onCreate prefills
            // the form, so the setText calls above do not trigger validation.
            validateForm()
        }
    }

    /**
     * The parameter shadows the field of the same name, so the branches use this. to compare
     * against the field values. An unknown key returns three empty strings. The order is title,
     * heading, sub-heading, which is the order showBottomSheet indexes.
     */
    private fun getSheetTexts(couponTypeInfoKey: String): Array<String> {
        var title: String = ""
        var heading: String = ""
        var subHeading: String = ""

        when (couponTypeInfoKey) {
            this.couponTypeInfoKey -> {
                title = getString(R.string.coupon_code)
                heading = getString(R.string.public_coupon_available_for_all_students)
                subHeading = getString(R.string.private_coupon_available_to_specific)
            }
            this.couponMinimumInfoKey -> {
                title = getString(R.string.coupon_selection_type)
                heading = getString(R.string.when_all_courses_selected_available_to_all)
                subHeading = getString(R.string.any_course_created_in_future)
            }
        }

        return arrayOf(title, heading, subHeading)
    }

    /**
     * Runs just before moving to the course screen, so stale errors are gone when the user comes
     * back.
     */
    private fun hideErrors() {
        findCachedView<TextView>(R.id.couponNameError)?.visibility = View.GONE
        findCachedView<TextView>(R.id.couponCodeError)?.visibility = View.GONE
        findCachedView<TextView>(R.id.editCodeMaximumError)?.visibility = View.GONE
        findCachedView<TextView>(R.id.editStudentMaximumError)?.visibility = View.GONE
    }

    /**
     * The error text is reset to its field_required default while it is hidden, so a later
     * empty-field error shows the right text.
     */
    override fun onCouponCodeValid(couponCode: String?) {
        findCachedView<ImageView>(R.id.greenTick)?.visibility = View.VISIBLE
        findCachedView<TextView>(R.id.couponCodeError)?.apply {
            text = getString(R.string.field_required)
            visibility = View.GONE
        }
        isCodeAvailable = true
        validateForm()
    }

    /**
     * A taken code disables the button until the next form edit re-enables it through
     * validateForm, which keeps formState 1 until an available code is reported.
     */
    override fun onCouponCodeInvalid(couponModel: CouponBaseModel) {
        findCachedView<ImageView>(R.id.greenTick)?.visibility = View.GONE
        findCachedView<TextView>(R.id.couponCodeError)?.apply {
            text = getString(R.string.coupon_code_not_available)
            visibility = View.VISIBLE
        }
        isCodeAvailable = false
        validateForm()
        findCachedView<Button>(R.id.button)?.isEnabled = false
    }

    /**
     * Builds and serializes the model with the edit flag, then adds one of four PARAM_COUPON_TYPE
     * values from the type and scope radios. The checks are independent, and each matching pair
     * starts the activity. For example, private with specific courses sends
     * PRIVATE_STUDENT_SPECIFIC_COURSES. If no pair matches, nothing starts.
     */
    private fun openCourseDetails() {
        hideErrors()

        val intent = Intent(this@CreateCoupon, CouponCourseDetails::class.java)
        couponModel = buildCouponModel()
        intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponModel))
        intent.putExtra("PARAM_EDIT_COUPON", isEditMode)

        if (findCachedView<RadioButton>(R.id.publicCoupon)?.isChecked == true && findCachedView<RadioButton>(R.id.assignAll)?.isChecked == true) {
            intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_ALL_COURSES")
            startActivity(intent)
        }

        if (findCachedView<RadioButton>(R.id.privateCoupon)?.isChecked == true && findCachedView<RadioButton>(R.id.assignAll)?.isChecked == true) {
            intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_ALL_COURSES")
            startActivity(intent)
        }

        if (findCachedView<RadioButton>(R.id.publicCoupon)?.isChecked == true && findCachedView<RadioButton>(R.id.assignSpecific)?.isChecked == true) {
            intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_SPECIFIC_COURSES")
            startActivity(intent)
        }

        if (findCachedView<RadioButton>(R.id.privateCoupon)?.isChecked == true && findCachedView<RadioButton>(R.id.assignSpecific)?.isChecked == true) {
            intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_SPECIFIC_COURSES")
            startActivity(intent)
        }
    }

    private fun setupIconClicks() {
        findCachedView<ImageView>(R.id.ivCouponType)?.setOnClickListener {
            onCouponTypeInfoClick(it)
        }

        findCachedView<ImageView>(R.id.ivCourseSelectionInfo)?.setOnClickListener {
            onCourseSelectionInfoClick(it)
        }
    }

    /**
     * The text views are found through the parent of the inflated view. That parent exists only
     * after setupBottomSheet has passed the view to setContentView. Indexes 0 to 2 follow the
     * array built by getSheetTexts.
     */
    private fun showBottomSheet(sheetTexts: Array<String>) {
        bottomSheetView?.let {
            val parent = it.parent as View
            val tvTitle: TextView = parent.findViewById(co.valmera.app.R.id.tvTitle)
            val tvHeading: TextView = parent.findViewById(co.valmera.app.R.id.tvHeading)
            val tvSubHeading: TextView = parent.findViewById(R.id.tvSubHeading)

            tvTitle.text = sheetTexts[0]
            tvHeading.text = sheetTexts[1]
            tvSubHeading.text = sheetTexts[2]
        }
    }

    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        // The view is inflated with no root, and setContentView on the next line gives it its
        // place in the dialog.
        bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_coupon_type, null)
        bottomSheetDialog?.setContentView(bottomSheetView!!)

        bottomSheetView?.findViewById<Button>(R.id.tvDone)
            ?.setOnClickListener { onBottomSheetDoneClick(it) }
    }

    /**
     * Must run before anything uses the presenter. onCreate calls it right after setContentView.
     */
    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        findCachedView<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findCachedView(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // In edit mode, onCreate later replaces this title.
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    /**
     * In create mode the code field gets its own watcher. A trimmed code of 5 or more characters
     * is pushed to the subject and the length error is hidden, while a shorter one shows the error
     * and hides the tick. For example, "SAVE1" is sent and "SAVE" is not. The watcher reads
     * couponCodeSubject at call time, so creating the subject after attaching the watcher still
     * works.
     */
    private fun setupCouponCodeWatcher() {
        findCachedView<EditText>(R.id.couponCode)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().trim().length > 4) {
                    couponCodeSubject?.onNext(s.toString().trim())
                    findCachedView<TextView>(R.id.couponCodeError)?.apply {
                        text = getString(R.string.field_required)
                        visibility = View.GONE
                    }
                } else {
                    findCachedView<TextView>(R.id.couponCodeError)?.apply {
                        text = getString(R.string.coupon_code_atleast_5_char)
                        visibility = View.VISIBLE
                    }
                    findCachedView<ImageView>(R.id.greenTick)?.visibility = View.GONE
                }
            }
        })
        // Typed codes are checked for availability off the main thread
        couponCodeSubject = PublishSubject.create()
        // Results are observed on the main thread because onCouponCodeTyped updates views.
        couponCodeDisposable = couponCodeSubject?.debounce(0.toLong(), TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                onCouponCodeTyped(it)
            }, {
                logError(it)
            })
    }

    /**
     * The order of setup matters. Views must exist before any lookup, injection must precede
     * presenter use, and prefill runs before formTextWatcher and the check listeners are attached
     * so that it triggers none of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_creation)

        injectDependencies()
        setupToolbar()
        setupBottomSheet()
        setupIconClicks()

        // A missing extra makes Gson return null here. That is enough to show the screen, but
        // buildCouponModel needs the model to exist.
        editCouponBundleModel =
            gson.fromJson(
                intent.getStringExtra(
                    "PARAM_COUPON_BUNDLE"
                ), CouponCreateModel::class.java
            )
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            editCouponListModel = gson.fromJson(
                intent.getStringExtra("PARAM_COUPON_CODE"),
                CouponListModel::class.java
            )
            populateEditForm(editCouponListModel)
        }

        // In edit mode the code field is locked, so no availability watcher or subject is created.
        if (!isEditMode)
            setupCouponCodeWatcher()

        // formTextWatcher is attached to the code field in both modes, alongside the create-mode
        // watcher.
        findCachedView<EditText>(R.id.couponName)?.addTextChangedListener(formTextWatcher)
        findCachedView<EditText>(R.id.couponCode)?.addTextChangedListener(formTextWatcher)
        findCachedView<EditText>(R.id.editStudentMaximum)?.addTextChangedListener(formTextWatcher)
        findCachedView<EditText>(R.id.editCodeMaximum)?.addTextChangedListener(formTextWatcher)

        unlimitedCheckListener =
            CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> onUnlimitedCheckChanged(buttonView, isChecked) }
        findCachedView<CheckBox>(R.id.chk_coupon_unlimited)?.setOnCheckedChangeListener(unlimitedCheckListener)

        findCachedView<TextView>(R.id.tv_chk_coupon_unlimited)?.setOnClickListener { onUnlimitedLabelClick(it) }

        perStudentCheckListener =
            CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                onPerStudentCheckChanged(
                    buttonView,
                    isChecked
                )
            }
        findCachedView<CheckBox>(R.id.chk_per_student)?.setOnCheckedChangeListener(perStudentCheckListener)

        findCachedView<TextView>(R.id.tv_chk_per_student)?.setOnClickListener { onPerStudentLabelClick(it) }

        findCachedView<Button>(R.id.button)?.setOnClickListener { onSubmitClick(it) }
    }

    /**
     * The subscription is disposed so that no availability callback runs after the activity is
     * gone.
     */
    override fun onDestroy() {
        couponCodeDisposable?.let {
            if (!it.isDisposed)
                it.dispose()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * formState 2 means every field passes. Name needs at least 3 characters, code at least 5 and
     * not reported taken, and each limit must be non-empty and either the "unlimited" text or a
     * non-zero number. Any other outcome sets formState 1.
     */
    private fun validateForm() {
        // The nested lets only unpack the four trimmed texts, and any missing view falls through
        // to formState 1. For example, name "Spring", code "SPRING5", per-student "1" and total
        // "Unlimited" give 2, while code "SPR" gives 1.
        findCachedView<EditText>(R.id.couponName)?.text?.toString()?.trim()?.let {
            findCachedView<EditText>(R.id.couponCode)?.text?.toString()?.trim()?.let { couponcode ->
                findCachedView<EditText>(R.id.editStudentMaximum)?.text?.toString()?.trim()?.let { editstudent ->
                    findCachedView<EditText>(R.id.editCodeMaximum)?.text?.toString()?.trim()?.let { editmax ->
                        if (isCodeAvailable && it.length >= 3 &&
                            couponcode.length >= 5 && editstudent != "" &&
                            (editstudent.isBlank() || editstudent.equals(getString(R.string.unlimited), true) || editstudent.toInt() != 0) &&
                            editmax != "" &&
                            (editmax.isBlank() || editmax.equals(getString(R.string.unlimited), true) || editmax.toInt() != 0)
                        ) {
                            formState = 2
                            findCachedView<Button>(R.id.button)?.apply {
                                isEnabled = true
                                background = ContextCompat.getDrawable(
                                    this@CreateCoupon,
                                    R.drawable.bg_button_click_color_primary
                                )
                            }
                            return
                        }
                    }
                }
            }
        }
        formState = 1
        // The button stays enabled in state 1 so a tap can reveal which fields fail. Only its
        // background turns grey.
        findCachedView<Button>(R.id.button)?.apply {
            isEnabled = true
            background = ContextCompat.getDrawable(this@CreateCoupon, R.drawable.bg_rounded_grey)
        }
    }

    /**
     * Copies the form into the bundle model in place. A public coupon also marks the coupon as
     * applicable to all students, and the course scope is "all" unless assignSpecific is checked.
     * Each checked unlimited box writes -1. Otherwise the field text is parsed with toInt, so at
     * that point it must hold digits.
     */
    private fun buildCouponModel(): CouponCreateModel {
        editCouponBundleModel?.setName(findCachedView<EditText>(R.id.couponName)?.text.toString())
        editCouponBundleModel?.setCode(findCachedView<EditText>(R.id.couponCode)?.text.toString())
        if (findCachedView<RadioButton>(R.id.publicCoupon)?.isChecked == true) {
            editCouponBundleModel?.setCouponType("PUBLIC")
            editCouponBundleModel?.setApplicableToAllStudents(true)
        } else {
            editCouponBundleModel?.setCouponType("PRIVATE")
            editCouponBundleModel?.setApplicableToAllStudents(false)
        }
        editCouponBundleModel?.setApplicableToAllCourses(!(findCachedView<RadioButton>(R.id.assignSpecific)?.isChecked ?: false))
        if (findCachedView<CheckBox>(R.id.chk_coupon_unlimited)?.isChecked == true) {
            editCouponBundleModel?.setTotalLimit(-1)
        } else {
            editCouponBundleModel?.setTotalLimit(findCachedView<EditText>(R.id.editCodeMaximum)?.text.toString().toInt())
        }
        if (findCachedView<CheckBox>(R.id.chk_per_student)?.isChecked == true) {
            editCouponBundleModel?.setUserLimit(-1)
        } else {
            editCouponBundleModel?.setUserLimit(findCachedView<EditText>(R.id.editStudentMaximum)?.text.toString().toInt())
        }

        editCouponBundleModel?.setVisible(findCachedView<Switch>(R.id.toggle)?.isChecked ?: false)

        return editCouponBundleModel as CouponCreateModel
    }

    /**
     * Focus and clicks are turned off as well as enabled, so the view can be neither tapped nor
     * typed into.
     */
    private fun disableView(view: View?) {
        view?.let {
            it.isEnabled = false
            it.isFocusable = false
            it.isFocusableInTouchMode = false
            it.isClickable = false
        }
    }

    /**
     * Only non-null lookups are stored, so an id that is not found is looked up again on the next
     * call. Stored views are reused for the lifetime of the activity.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T? {
        return viewCache[id] as? T ?: findViewById<T>(id)?.also { viewCache[id] = it } as T?
    }

    companion object
}
