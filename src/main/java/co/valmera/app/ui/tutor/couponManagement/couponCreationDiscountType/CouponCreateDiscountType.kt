/*
 * Drives the first step of creating or editing a discount coupon: the tutor picks a flat or
 * percentage discount, enters the amount, an optional maximum discount and a minimum order value,
 * sets a start and end date-time, then goes on to CreateCoupon. Form state lives partly in the
 * views and partly in fields such as startTimeMillis, endTimeMillis, startCalendar and
 * buttonState, which the shared text watcher, the pickers and the mode switches keep in step. In
 * edit mode onCreate asks the presenter for the coupon, and onCouponFetched fills and partly locks
 * the form through populateCoupon. The continue button either flags the missing fields or, for
 * percentages, waits for the presenter's onValidationResult before the output of buildCouponModel
 * is sent on as JSON.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.coupon_create0step.*
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.helpers.pickers.DatePickerFragment
import co.valmera.app.ui.common.helpers.pickers.TimePickerFragment
import co.valmera.app.ui.tutor.coupon.discounttype.BasePresenter
import co.valmera.app.ui.tutor.coupon.discounttype.CouponCreateView
import co.valmera.app.utils.ColorUtils
import co.valmera.app.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt

/**
 * Implements CouponCreateView so the injected presenter can call back with the fetched coupon and
 * the percent check result; presenter.attachView must run before those callbacks or any
 * getDataManager call.
 */
class CouponCreateDiscountType : BaseActivity(), CouponCreateView {
    /**
     * True when the currency code puts its symbol after the number; the watcher then shows
     * postfixCurrencySymbol instead of discountAmountSymbol for flat amounts.
     */
    private var isPostfixCurrency = false
    /**
     * Kept in a field so populateCoupon can detach it while ticking the box from loaded data and
     * then attach it again.
     */
    private var unlimitedCheckListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * Copied from the edited coupon, defaulting to true, and written into the model's active flag
     * by buildCouponModel.
     */
    private var isActive = true
    private var editCouponModel: CouponListModel? = null
    /**
     * Read once in onCreate from PARAM_EDIT_COUPON; it relaxes the start-time checks and makes
     * navigateToCreateCoupon forward the loaded coupon.
     */
    private var isEditMode: Boolean = false

    @Inject
    lateinit var presenter: BasePresenter<CouponCreateView>

    /**
     * One shared instance serves every start date pick, while showEndDatePicker builds a new
     * fragment each time.
     */
    @Inject
    lateinit var datePickerDialogFragment: DatePickerFragment

    private var bottomSheet: BottomSheetDialog? = null
    /**
     * 1 means the form is incomplete (grey button, and a click lists the errors); 2 means ready (a
     * click goes on to the end-time and percent checks); 0 holds only until the first
     * updateButtonState in onCreate.
     */
    private var buttonState = 0
    private var isStartDatePicking: Boolean = false
    /**
     * Used only to fill startDateText and endDateText in the date listeners.
     */
    private var dateFormat: SimpleDateFormat? = null
    private var startDateText: String? = null
    private var endDateText: String? = null
    /**
     * The chosen start; the end pickers open on its day and the end time picker is preset relative
     * to it.
     */
    private var startCalendar: Calendar = Calendar.getInstance()
    private var startTimeMillis: Long = 0
    /**
     * 0 stands for no end date: the unlimited checkbox sets it, and buildCouponModel turns any
     * value not above 0 into "-1".
     */
    private var endTimeMillis: Long = 0

    private val gson = Gson()
    private var couponCreateModel: CouponCreateModel? = null

    /**
     * One watcher is shared by all five inputs; onTextChanged refreshes currency symbols and
     * hints, and afterTextChanged recomputes the button state after every edit.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            updateButtonState()
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // Both symbol views are refreshed on every keystroke so they show the data manager's
            // current currency symbol.
            discountAmountSymbol.text = presenter.getDataManager().getCurrencySymbol()
            postfixCurrencySymbol.text = presenter.getDataManager().getCurrencySymbol()
            // The changed text is matched to one field by comparing its hash code with each
            // field's text, checked in the order discount amount, maximum discount, minimum order
            // value.
            if (discountAmount.text.hashCode() == charSequence.hashCode())
                // A non-empty flat amount hides the hint and shows the currency symbol on
                // whichever side isPostfixCurrency chooses, hiding the percent sign.
                if (!charSequence.isBlank() && flatDiscount.isChecked) {
                    discountAmount.hint = ""

                    if (isPostfixCurrency)
                        postfixCurrencySymbol.visibility = View.VISIBLE
                    else discountAmountSymbol.visibility = View.VISIBLE
                    percentageiscountAmountSymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                } else if (!charSequence.isBlank() && percentageDisc.isChecked) {
                    discountAmount.hint = ""
                    percentageiscountAmountSymbol.visibility = View.VISIBLE
                    discountAmountSymbol.visibility = View.GONE
                    postfixCurrencySymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                } else {
                    // Emptied field: the hint goes back to the one for the current mode and every
                    // symbol is hidden.
                    if (flatDiscount.isChecked)
                        discountAmount.hint = getString(R.string.enter_discount_amount)
                    else discountAmount.hint = getString(R.string.enter_percent_discount_amount)
                    percentageiscountAmountSymbol.visibility = View.GONE
                    discountAmountSymbol.visibility = View.GONE
                    postfixCurrencySymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                }
            else if (maximumDiscountUpto.text.hashCode() == charSequence.hashCode()) {
                if (!charSequence.isBlank()) {
                    maximumDiscountUptoSymbol.text = presenter.getDataManager().getCurrencySymbol()
                    maximumDiscountUptoSymbol.visibility = View.VISIBLE
                    maximumDiscountUptoError.visibility = View.GONE
                } else {
                    maximumDiscountUptoSymbol.visibility = View.GONE
                    maximumDiscountUptoError.visibility = View.GONE
                }
            } else if (minOrderValue.text.hashCode() == charSequence.hashCode()) {
                if (!charSequence.isBlank()) {
                    minOrderValueSymbol.text = presenter.getDataManager().getCurrencySymbol()
                    minOrderValueSymbol.visibility = View.VISIBLE
                    minOrderValueError.visibility = View.GONE
                } else {
                    minOrderValueSymbol.visibility = View.GONE
                    minOrderValueError.visibility = View.GONE
                }
            }
        }
    }
    /**
     * When this screen is the only one in its task, back opens LoginLandingActivity and closes
     * this screen instead of leaving the app.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            val intent = Intent(this, LoginLandingActivity::class.java)
            startActivity(intent)
            finish()
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_create0step)
        // Dependencies are injected and the view attached before anything touches presenter, since
        // the edit fetch and the currency lookup below both use it.
        injectDependencies()
        setupToolbar()
        val intent = intent
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (isEditMode) {
            // setupToolbar has already set the create title, so this replaces it for edit mode.
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            val id: String? = intent.getStringExtra("PARAM_COUPON_CODE")
            // A missing coupon code is passed on as an empty string; the answer comes back through
            // onCouponFetched.
            presenter.fetchCouponDetails(id ?: "")
        }
        isPostfixCurrency = ViewUtils.isCurrencyPostfix(presenter.getDataManager().getCurrencyCode())
        setupBottomSheet()
        initDateFormat()
        // Sets the start field and startTimeMillis to the current time, so a new coupon starts now
        // unless another start is picked.
        setupDateClickListeners()

        startDateTime.addTextChangedListener(textWatcher)
        endDateTime.addTextChangedListener(textWatcher)
        minOrderValue.addTextChangedListener(textWatcher)
        discountAmount.addTextChangedListener(textWatcher)
        maximumDiscountUpto.addTextChangedListener(textWatcher)
        // Run once up front so the button starts grey with buttonState 1, since the amount and end
        // date are still empty.
        updateButtonState()

        // The form opens in flat mode: the percent-only layout is hidden and the amount is limited
        // to 9 characters.
        percent_layout.visibility = View.GONE
        setDiscountFilterLength(true)
        flatDiscount.setOnClickListener { setFlatDiscountMode() }
        percentageDisc.setOnClickListener { setPercentDiscountMode() }
        ivMinimumOrderInfo.setOnClickListener { bottomSheet?.show() }
        // Tapping the amount row focuses the amount field and asks for the soft keyboard.
        discountLL.setOnClickListener {
            discountAmount.requestFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(discountAmount, InputMethodManager.SHOW_IMPLICIT)
        }
        // Ticking the box makes the coupon unlimited: the end picker is disabled, the end field
        // shows the unlimited text and endTimeMillis drops to 0; unticking re-enables the picker
        // and empties the field, which greys the button again through the watcher.
        unlimitedCheckListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                ivEndDateTimePicker.isEnabled = false
                endDateTime.setText(getString(R.string.unlimited))
                Toast.makeText(this, getString(R.string.validity_set_lifetime), Toast.LENGTH_SHORT).show()
                endTimeMillis = 0
            } else {
                ivEndDateTimePicker.isEnabled = true
                endDateTime.setText("")
            }
            endDateTimeError.visibility = View.GONE
        }
        checkbox1.setOnCheckedChangeListener(unlimitedCheckListener)
        // The label toggles the box as well, so it goes through the same listener.
        tv_checkbox.setOnClickListener {
            checkbox1.isChecked = !checkbox1.isChecked
        }
        button.setOnClickListener {
            // Incomplete form: each field gets its own error, then one summary message is shown.
            // Example: an empty amount shows field_required, while "0" shows the greater-than-0
            // error.
            if (buttonState == 1) {
                if (discountAmount.text.toString().trim().equals("")) {
                    discountAmountError.visibility = View.VISIBLE
                    discountAmountError.text = getString(R.string.field_required)
                } else if (discountAmount.text.toString().trim().isNotEmpty() && discountAmount.text.toString().toInt() == 0) {
                    discountAmountError.visibility = View.VISIBLE
                    discountAmountError.text = getString(R.string.discount_should_greater_than_0)
                } else discountAmountError.visibility = View.GONE


                // Maximum discount and minimum order value are optional, so only an entered 0 is
                // flagged.
                if (!maximumDiscountUpto.text.toString().trim().equals("") && maximumDiscountUpto.text.toString().toInt() == 0) {
                    maximumDiscountUptoError.visibility = View.VISIBLE
                    maximumDiscountUptoError.text = getString(R.string.max_discount_should_greater_than_0)
                } else maximumDiscountUptoError.visibility = View.GONE

                if (startDateTime.text.toString().trim().equals(""))
                    startDateTimeError.visibility = View.VISIBLE
                else startDateTimeError.visibility = View.GONE
                if (endDateTime.text.toString().trim().equals(""))
                    endDateTimeError.visibility = View.VISIBLE
                else endDateTimeError.visibility = View.GONE
                if (!minOrderValue.text.toString().trim().equals("") && minOrderValue.text.toString().toInt() == 0) {
                    minOrderValueError.visibility = View.VISIBLE
                    minOrderValueError.text = getString(R.string.minimum_order_should_be_greater_0)
                } else minOrderValueError.visibility = View.GONE
                // The summary message is shown on every click in state 1, even if no field error
                // became visible.
                showMessage(getString(R.string.enter_all_compulsory_fields))
            } else {
                // Ready form: unless the end is unlimited, the end must be strictly later than the
                // start in milliseconds; for example, a start and an end both at 10:00 on the same
                // day are rejected.
                var endTime: Boolean = true
                if (!endDateTime.text.toString().equals(getString(R.string.unlimited), ignoreCase = true)) {
                    if (endTimeMillis <= startTimeMillis) {
                        endTime = false
                        showError(getString(R.string.end_time_should_be_after_start_time))
                    }
                }
                // All errors are cleared before leaving; flat amounts go straight on, while a
                // percentage first goes to the presenter, whose verdict arrives in
                // onValidationResult.
                if (endTime) {
                    discountAmountError.visibility = View.GONE
                    maximumDiscountUptoError.visibility = View.GONE
                    startDateTimeError.visibility = View.GONE
                    endDateTimeError.visibility = View.GONE
                    minOrderValueError.visibility = View.GONE

                    if (flatDiscount.isChecked)
                        navigateToCreateCoupon()
                    else presenter.validatePercentAmount(discountAmount.text.toString().toInt())
                }

            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only a response with a coupon inside data fills the form; a null model, data or coupon shows
     * a generic error instead.
     */
    override fun onCouponFetched(model: CouponBaseModel?) {
        val couponResponseModel = model?.data
        val couponModel = couponResponseModel?.coupon
        if (couponModel != null) {
            populateCoupon(couponModel)
        } else {
            showErrorMessage(R.string.something_went_wrong)
        }
    }

    /**
     * null means the check itself failed, false that the percentage was rejected, and true
     * continues to the next screen.
     */
    override fun onValidationResult(b: Boolean?) {
        if (b != null) {
            if (b) {
                navigateToCreateCoupon()
            } else {
                showError(getString(R.string.invalid_percent_amount))
            }
        } else {
            showErrorMessage(R.string.something_went_wrong)

        }
    }

    /**
     * Fills the form from a loaded coupon and locks its discount type and amount; dates, minimum
     * order value and maximum discount stay editable.
     */
    fun populateCoupon(couponModel: CouponListModel) {
        editCouponModel = couponModel

        // Switching mode resets every field, so the mode is set before the values below are
        // written; any type other than PERCENTAGE or FLAT leaves the current mode and fields as
        // they are.
        if (couponModel.discountType == "PERCENTAGE") {
            percentageDisc.isChecked = true
            setPercentDiscountMode()
        } else if (couponModel.discountType == "FLAT") {
            flatDiscount.isChecked = true
            setFlatDiscountMode()
        }
        disableView(percentageDisc)
        disableView(flatDiscount)
        isActive = couponModel.isActive ?: true

        // The amount is shown rounded to a whole number (for example, 12.6 becomes 13), and the
        // symbol for the active mode is greyed.
        couponModel.amount?.let { amount ->
            val amt = amount.toFloat().roundToInt()
            discountAmount.setText(amt.toString())
            disableView(discountAmount)
            if (flatDiscount.isChecked)
                ColorUtils.setTextColor(discountAmountSymbol, "#9e9e9e", "#9e9e9e")
            else ColorUtils.setTextColor(percentageiscountAmountSymbol, "#9e9e9e", "#9e9e9e")
        }

        // A missing start falls back to 0 milliseconds, the epoch.
        val startTimeInMillis = (couponModel.startDateTime?.toLong() ?: 0)
        val c = Calendar.getInstance()
        c.timeInMillis = startTimeInMillis
        startDateTime.setText(DateUtils.formatDateTime(c.time.time))


        val endTimeInMillis = (couponModel.endDateTime?.toLong() ?: 0)
        Log.d("endTime", "check : $endTimeInMillis")
        // -1 marks a coupon without an end date
        if (endTimeInMillis == -1L) {

            // The listener is detached while ticking the box so it neither shows its toast nor
            // rewrites the end field, then attached again for later user taps.
            checkbox1.setOnCheckedChangeListener(null)
            checkbox1.isChecked = true
            endDateTime.setText(getString(R.string.unlimited))
            checkbox1.setOnCheckedChangeListener(unlimitedCheckListener)
            endTimeMillis = 0
        } else {
            val c1 = Calendar.getInstance()
            c1.timeInMillis = endTimeInMillis
            endDateTime.setText(DateUtils.formatDateTime(c1.time.time))
            endTimeMillis = c1.timeInMillis
        }
        // The minimum order value is rounded to a whole number and the cursor placed at its end.
        couponModel.minimumCartValueAllowed?.let { minOrderValueInFloat ->
            val minOvInInt = minOrderValueInFloat.toFloat().roundToInt()
            minOrderValue.setText(minOvInInt.toString())
            minOrderValue.setSelection(minOrderValue.text.toString().length)
        }

        couponModel.maxAmount?.let { maxDiscValInFloat ->
            val maxDiscValInInt = maxDiscValInFloat.toFloat().roundToInt()
            // A stored maximum of -1 means none and is shown as an empty field, the same value
            // buildCouponModel writes for a blank maximum.
            if (maxDiscValInInt == -1)
                maximumDiscountUpto.setText("")
            else {
                maximumDiscountUpto.setText(maxDiscValInInt.toString())
                maximumDiscountUpto.setSelection(maximumDiscountUpto.text.toString().length)
            }
        }
        // Start state is updated last, so the end pickers and the end-after-start check use the
        // loaded start rather than the one the mode reset set.
        startTimeMillis = c.timeInMillis
        startCalendar = c
    }

    /**
     * Resets the form for a flat amount: clears the amount, maximum discount and end, unticks
     * unlimited, sets the minimum order value to 1 and the start to now.
     */
    fun setFlatDiscountMode() {
        setDiscountFilterLength(true)
        typeOfDiscount.text = getString(R.string.flat_discount_amount)
        percent_layout.visibility = View.GONE
        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_amount)
        discountAmountError.visibility = View.GONE
        maximumDiscountUpto.text.clear()
        maximumDiscountUptoError.visibility = View.GONE
        endDateTime.text.clear()
        // Unticking fires unlimitedCheckListener if the box was ticked, which re-enables the end
        // picker.
        checkbox1.isChecked = false
        endDateTimeError.visibility = View.GONE
        minOrderValue.setText("1")
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        minOrderValueError.visibility = View.GONE
        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis
        startDateTime.setText(DateUtils.formatDateTime(startCalendar.time.time))
    }

    /**
     * Same reset as setFlatDiscountMode, but shows the percent-only layout and allows two
     * characters, so the largest percentage that can be typed is 99.
     */
    fun setPercentDiscountMode() {
        setDiscountFilterLength(false)
        percent_layout.visibility = View.VISIBLE
        typeOfDiscount.text = getString(R.string.discount_percent)
        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_percent)
        discountAmountError.visibility = View.GONE
        maximumDiscountUpto.text.clear()
        maximumDiscountUptoError.visibility = View.GONE
        endDateTime.text.clear()
        checkbox1.isChecked = false
        endDateTimeError.visibility = View.GONE
        minOrderValue.setText("1")
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        minOrderValueError.visibility = View.GONE
        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis
        startDateTime.setText(DateUtils.formatDateTime(startCalendar.time.time))

    }


    /**
     * Passes the built model as a JSON string under PARAM_COUPON_BUNDLE; in edit mode
     * PARAM_COUPON_CODE carries the whole loaded coupon as JSON, not the code string this screen
     * received under that key.
     */
    fun navigateToCreateCoupon() {
        val intent = Intent(this, CreateCoupon::class.java)
        val couponModel = buildCouponModel()
        intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponModel))
        intent.putExtra("PARAM_EDIT_COUPON", isEditMode)
        if (isEditMode)
            intent.putExtra("PARAM_COUPON_CODE", gson.toJson(editCouponModel))
        startActivity(intent)
    }

    /**
     * Flat amounts allow up to 9 characters and percentages 2; assigning a new filters array
     * replaces any filters the field had before.
     */
    fun setDiscountFilterLength(isFlat: Boolean) {
        if (isFlat)
            discountAmount.filters = arrayOf(
                    InputFilter.LengthFilter(9))
        else
            discountAmount.filters = arrayOf(
                    InputFilter.LengthFilter(2))
    }

    fun initDateFormat() {
        dateFormat = SimpleDateFormat(DateUtils.DATE_TIME_FORMAT, Locale.getDefault())
    }

    /**
     * Seeds the start with the current time and wires both the field and its icon to each picker;
     * the end pickers do nothing while the unlimited box is ticked.
     */
    fun setupDateClickListeners() {
        startDateTime.setText(DateUtils.formatDateTime(Calendar.getInstance().time.time))
        startTimeMillis = System.currentTimeMillis()
        endDateTime.setOnClickListener {
            if (!checkbox1.isChecked)
                showEndDatePicker()
        }

        ivEndDateTimePicker.setOnClickListener {
            if (!checkbox1.isChecked)
                showEndDatePicker()
        }

        startDateTime.setOnClickListener {
            isStartDatePicking = true
            showStartDatePicker()
        }

        ivStartDateTimePicker.setOnClickListener {
            isStartDatePicking = true
            showStartDatePicker()
        }
    }

    /**
     * Builds the sheet shown from the minimum-order info icon; its apply button only dismisses it.
     */
    fun setupBottomSheet() {
        bottomSheet = BottomSheetDialog(this@CouponCreateDiscountType)
        val inflatedView = layoutInflater.inflate(R.layout.coupon_bottom_create0, null)
        inflatedView.findViewById<Button>(co.valmera.app.R.id.tv_apply).setOnClickListener { bottomSheet?.dismiss() }
        bottomSheet?.setContentView(inflatedView)
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Sets the create title; onCreate overrides it afterwards in edit mode.
     */
    fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    /**
     * Opens on the start day and blocks days before startTimeMillis; the chosen date goes onto a
     * fresh calendar that keeps the current time of day until the time picker sets hour and
     * minute.
     */
    fun showEndDatePicker() {
        val datePicker = DatePickerFragment()
        datePicker.setTitle(getString(R.string.end_date))
        val c = Calendar.getInstance()
        datePicker.setDate(startCalendar[Calendar.YEAR], startCalendar[Calendar.MONTH], startCalendar[Calendar.DAY_OF_MONTH])
        datePicker.setMinDate(startTimeMillis)
        datePicker.setOnDateSetListener { year, month, day ->
            c[Calendar.YEAR] = year
            c[Calendar.MONTH] = month
            c[Calendar.DAY_OF_MONTH] = day
            endDateText = dateFormat?.format(c.time)
            showTimePicker(false, c)
        }
        datePicker.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * For a new coupon the earliest allowed day is today; in edit mode it is the coupon's current
     * start, so the start can be moved later but not earlier than its value when the picker opens.
     */
    fun showStartDatePicker() {
        datePickerDialogFragment.setTitle(getString(R.string.start_date))
        var minDate = Calendar.getInstance()
        if (isEditMode)
            minDate = startCalendar
        var c = Calendar.getInstance()
        datePickerDialogFragment.setDate(minDate[Calendar.YEAR], minDate[Calendar.MONTH], minDate[Calendar.DAY_OF_MONTH])
        datePickerDialogFragment.setMinDate(minDate.timeInMillis)

        datePickerDialogFragment.setOnDateSetListener { year, month, day ->
            c[Calendar.YEAR] = year
            c[Calendar.MONTH] = month
            c[Calendar.DAY_OF_MONTH] = day
            startDateText = dateFormat?.format(c.time)
            showTimePicker(true, c)
        }
        datePickerDialogFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Second step of both pickers: writes hour and minute into the calendar from the date step,
     * shows the result and stores its milliseconds.
     */
    fun showTimePicker(isStart: Boolean, calendar: Calendar) {
        val timePicker = TimePickerFragment()
        if (isStart) {
            timePicker.setTime(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false)
            timePicker.setOnTimeSetListener { hourOfDay, minute ->
                if (!isEditMode && presenter.isBeforeCurrentTime(calendar, hourOfDay, minute)) {
                    showMessage(getString(R.string.start_date_shoule_be_after_current_time))
                    showTimePicker(isStart, calendar)
                    return@setOnTimeSetListener
                }
                calendar[Calendar.HOUR_OF_DAY] = hourOfDay
                calendar[Calendar.MINUTE] = minute
                startDateTime.setText(DateUtils.formatDateTime(calendar.time.time))
                // startCalendar takes the picker's calendar object itself, so later end pickers
                // start from this day and time.
                startCalendar = calendar
                startDateTimeError.visibility = View.GONE
                startTimeMillis = calendar.timeInMillis
            }

        } else {
            // the end time picker opens one minute after the start time
            val minDate = Calendar.getInstance()
            // Example: a start at 10:00 presets the end time picker to 10:01.
            minDate.timeInMillis = startCalendar.timeInMillis + 60 * 1000
            timePicker.setTime(minDate[Calendar.HOUR_OF_DAY], minDate[Calendar.MINUTE], false)

            timePicker.setOnTimeSetListener { hourOfDay, minute ->
                if (presenter.isBeforeStartTime(calendar, startCalendar, hourOfDay, minute)) {
                    showMessage(getString(R.string.end_time_should_after_start))
                    showTimePicker(isStart, calendar)
                    return@setOnTimeSetListener
                }
                calendar[Calendar.HOUR_OF_DAY] = hourOfDay
                calendar[Calendar.MINUTE] = minute
                endDateTime.setText(DateUtils.formatDateTime(calendar.time.time))
                endTimeMillis = calendar.timeInMillis
                endDateTimeError.visibility = View.GONE

            }
        }
        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Sets buttonState to 1 with a grey background at the first missing or zero value, or to 2
     * with the primary background otherwise. Flat mode needs amount, start and end; percentage
     * mode needs a non-zero amount, a non-zero maximum if one is entered, and both dates. Example:
     * a percentage of 20 with no maximum, both dates and a minimum of 1 gives state 2.
     */
    fun updateButtonState() {
        if (flatDiscount.isChecked) {
            if (discountAmount.text.toString().trim().equals("") || startDateTime.text.toString().trim().equals("") || endDateTime.text.toString().trim().equals("")) {
                buttonState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            } else if (discountAmount.text.toString().trim().isNotEmpty() && discountAmount.text.toString().trim().toInt() == 0){
                buttonState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
            else if (!minOrderValue.text.toString().trim().equals("") && minOrderValue.text.toString().trim().toInt() == 0) {
                buttonState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }
        if (percentageDisc.isChecked) {
            if (discountAmount.text.toString().trim().equals("") || discountAmount.text.toString().trim().toInt() == 0) {
                buttonState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
            else if (!maximumDiscountUpto.text.toString().trim().equals("") && maximumDiscountUpto.text.toString().trim().toInt() == 0) {
                buttonState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
            else if (startDateTime.text.toString().trim().equals("") || endDateTime.text.toString().trim().equals("")) {
                buttonState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }
        // In both modes an entered minimum order value of 0 keeps the form incomplete.
        if (!minOrderValue.text.toString().trim().equals("")&&minOrderValue.text.toString().trim().toInt() == 0) {
            buttonState = 1
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
            return
        }
        buttonState = 2
        // The button is only enabled here, never disabled; state 1 is handled by the click
        // listener instead.
        button.isEnabled = true
        button.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
    }

    /**
     * Builds a fresh model on each call from the current fields: an end time not above 0 becomes
     * "-1" and a blank minimum order value becomes 1; if the amount or either date field is blank,
     * only active is set.
     */
    fun buildCouponModel(): CouponCreateModel {
        couponCreateModel = CouponCreateModel()
        if (flatDiscount.isChecked)
            if (!discountAmount.text.toString().trim().equals("") && !startDateTime.text.toString().trim().equals("") && !endDateTime.text.toString().trim().equals("")) {
                couponCreateModel?.discountType = "FLAT"
                couponCreateModel?.creditMode = "DISCOUNT"
                couponCreateModel?.amount = discountAmount.text.toString().toFloat()

                couponCreateModel?.startDateTime = startTimeMillis.toString()
                if (endTimeMillis > 0)
                    couponCreateModel?.endDateTime = endTimeMillis.toString()
                else couponCreateModel?.endDateTime = "-1"
                if (!minOrderValue.text.toString().trim().isBlank())
                    couponCreateModel?.minimumCartValueAllowed = minOrderValue.text.toString().toFloat()
                else couponCreateModel?.minimumCartValueAllowed = 1.toFloat()
            }
        // Percentage coupons also carry maxAmount, -1 when the field is empty; flat coupons leave
        // it unset.
        if (percentageDisc.isChecked)
            if (!discountAmount.text.toString().trim().equals("") && !startDateTime.text.toString().trim().equals("") && !endDateTime.text.toString().trim().equals("")) {
                couponCreateModel?.discountType = "PERCENTAGE"
                couponCreateModel?.creditMode = "DISCOUNT"
                couponCreateModel?.amount = discountAmount.text.toString().toFloat()
                if (!maximumDiscountUpto.text.toString().trim().equals(""))
                    couponCreateModel?.maxAmount = maximumDiscountUpto.text.toString().toFloat()
                else couponCreateModel?.maxAmount = -1.toFloat()
                couponCreateModel?.startDateTime = startTimeMillis.toString()
                if (endTimeMillis > 0)
                    couponCreateModel?.endDateTime = endTimeMillis.toString()
                else couponCreateModel?.endDateTime = "-1"
                if (!minOrderValue.text.toString().trim().equals(""))
                    couponCreateModel?.minimumCartValueAllowed = minOrderValue.text.toString().toFloat()
                else couponCreateModel?.minimumCartValueAllowed = 1.toFloat()
            }
        couponCreateModel?.active = isActive
        return couponCreateModel!!
    }

    /**
     * Makes a view ignore taps and focus; edit mode uses it on the discount type buttons and the
     * amount.
     */
    fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }
}
