/*
 * Robolectric tests of the tutor's coupon wizard. Each screen is launched from the intent the step
 * before it started and identified by its component class name. The steps are discount type, then
 * code and audience, then courses, then students, ending on the new coupon's details. setUp signs
 * in as TUTOR through a fresh CouponScreens, and tearDown closes it. stepOne and stepTwo run the
 * first two steps and return the next intent, so a test can join the flow at any step. Results are
 * checked on screen, in toasts, on the coupon listing, and by redemption. Other tests cover
 * validation on steps one and two and loading a stored coupon for editing.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.common.helpers.pickers.DatePickerFragment
import co.valmera.app.ui.common.helpers.pickers.TimePickerFragment
import co.valmera.app.ui.tutor.couponManagement.CouponScreens.Companion.STUDENT
import co.valmera.app.ui.tutor.couponManagement.CouponScreens.Companion.TUTOR
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.gson.JsonParser
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The four steps of a new coupon, each screen started as the one before starts it. */
@RunWith(RobolectricTestRunner::class)
class CouponCreationTest {

    private lateinit var s: CouponScreens

    @Before
    fun setUp() {
        // A new CouponScreens for each test, signed in as a tutor before any screen is launched.
        s = CouponScreens()
        s.signIn(TUTOR)
    }

    @After
    fun tearDown() = s.close()

    private fun edit(activity: android.app.Activity, id: Int, text: String) {
        // setText fires the field's text watchers, as typing would, so checks bound to the field
        // run.
        activity.findViewById<EditText>(id).setText(text)
    }

    /** Step 1 with a flat discount of amount for a lifetime; answers step 2's intent. */
    private fun stepOne(amount: String): Intent {
        val screen = s.support.launch<CouponCreateDiscountType>(Intent(s.app, CouponCreateDiscountType::class.java))
        assertEquals("Create coupon code", screen.supportActionBar!!.title)
        edit(screen, R.id.discountAmount, amount)
        // Checking checkbox1 chooses no end date, which the screen shows as "Unlimited".
        screen.findViewById<CheckBox>(R.id.checkbox1).isChecked = true
        assertEquals("Unlimited", s.text(screen, R.id.endDateTime))
        s.click(screen, R.id.button)
        val next = s.support.nextStarted(screen, "step 2")
        // The class name confirms step 2 without launching it. The caller launches the returned
        // intent.
        assertEquals(CreateCoupon::class.java.name, next.component!!.className)
        return next
    }

    /** Step 2: name, a free code, and who and what it is for; answers step 3's intent. */
    private fun stepTwo(intent: Intent, code: String, private: Boolean, specific: Boolean): Intent {
        val screen = s.support.launch<CreateCoupon>(intent)
        edit(screen, R.id.couponName, "Festival offer")
        edit(screen, R.id.couponCode, code)
        // The green tick shows once the code check finds the code free.
        s.support.waitUntil("the code check") { s.visible(screen, R.id.greenTick) }
        // One radio from each pair is checked. Private with specific gives
        // PRIVATE_STUDENT_SPECIFIC_COURSES, as the first test checks.
        screen.findViewById<RadioButton>(if (private) R.id.privateCoupon else R.id.publicCoupon).isChecked = true
        screen.findViewById<RadioButton>(if (specific) R.id.assignSpecific else R.id.assignAll).isChecked = true
        s.click(screen, R.id.button)
        val next = s.support.nextStarted(screen, "step 3")
        assertEquals(CouponCourseDetails::class.java.name, next.component!!.className)
        return next
    }

    /**
     * Codes on the first page of the tutor's coupons. The call runs on an io thread and blocks for
     * its answer, and any null part fails the test through the !!.
     */
    private fun listed(): List<String> =
        s.api().coupons(s.dataManager.bearer(), 1, null).subscribeOn(Schedulers.io()).blockingGet()
            .data!!.coupons!!.map { it.couponCode!!.code!! }

    @Test
    fun theFourStepsCreateAPrivateCouponTheListingShows() {
        val courses = stepTwo(stepOne("300"), "DIWALI24", private = true, specific = true)
        assertEquals("PRIVATE_STUDENT_SPECIFIC_COURSES", courses.getStringExtra("PARAM_COUPON_TYPE"))

        val step3 = s.support.launch<CouponCourseDetails>(courses)
        val courseList = step3.findViewById<RecyclerView>(R.id.rvCourses)
        // Four courses load into rvCourses.
        s.support.waitUntil("the courses") { courseList.adapter!!.itemCount == 4 }
        // The maths course is picked by the start of its name, not by position.
        val maths = (0 until 4).map { s.row(courseList, it) }.first { s.text(it, R.id.tvCourseName).startsWith("Class 10 Maths") }
        maths.findViewById<CheckBox>(R.id.chkCourse).performClick()
        // With specific courses the button reads Next. For a public coupon for all courses it
        // reads Finish and the flow ends at this step, as the second test shows.
        assertEquals("Next", s.text(step3, R.id.button))
        s.click(step3, R.id.button)
        val students = s.support.nextStarted(step3, "step 4")
        assertEquals(CouponStudentSelection::class.java.name, students.component!!.className)

        val step4 = s.support.launch<CouponStudentSelection>(students)
        val studentList = step4.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for at least two students, so there is a choice among them.
        s.support.waitUntil("the students") { studentList.adapter!!.itemCount >= 2 }
        val ravi = (0 until studentList.adapter!!.itemCount).map { s.row(studentList, it) }
            .first { s.text(it, R.id.tvStudentName) == "Ravi Student" }
        ravi.findViewById<CheckBox>(R.id.chkStudent).performClick()
        s.click(step4, R.id.button)

        // Finishing step 4 creates the coupon and opens its details with PARAM_COUPON_CODE set.
        val details = s.support.nextStarted(step4, "the new coupon")
        assertEquals(CouponDetails::class.java.name, details.component!!.className)
        assertEquals("DIWALI24", details.getStringExtra("PARAM_COUPON_CODE"))
        assertEquals("Coupon created", ShadowToast.getTextOfLatestToast())

        val listing = s.support.launch<CouponListing>(Intent(s.app, CouponListing::class.java))
        // Three coupons: the two already stored, MATHS500 and WELCOME10, plus this one.
        s.support.waitUntil("the coupons") { s.text(listing, R.id.tv_description) == "Your coupon codes (3)" }
        val first = s.row(listing.findViewById(R.id.recyclerView), 0)
        assertEquals("DIWALI24", s.text(first, R.id.tvCouponCode))
        // The flat 300 from stepOne is shown in rupees.
        assertEquals("₹300 off", s.text(first, R.id.tvCouponDiscount))
        assertEquals("Private", s.text(first, R.id.tvCouponType))

        // Only Ravi, and only on the maths course, may use it.
        assertTrue(s.redeemAs(STUDENT, "DIWALI24", "502").isFailure)
        // getOrThrow rethrows a failed redemption, which fails the test. The paid amount is read
        // as text from data.amountPaid.
        assertEquals("2699", s.redeemAs(STUDENT, "DIWALI24", "501").getOrThrow().getAsJsonObject("data").get("amountPaid").asString)
    }

    @Test
    fun aPublicCouponForAllCoursesIsSavedAtStepThree() {
        val courses = stepTwo(stepOne("100"), "ALLFOR100", private = false, specific = false)

        val step3 = s.support.launch<CouponCourseDetails>(courses)
        // Public for all courses skips course selection: its section is hidden and the button
        // reads Finish.
        assertEquals("Finish", s.text(step3, R.id.button))
        assertEquals(View.GONE, step3.findViewById<View>(R.id.ll_courseSelection).visibility)
        s.support.waitUntil("the courses") { step3.findViewById<RecyclerView>(R.id.rvCourses).adapter!!.itemCount == 4 }
        s.click(step3, R.id.button)

        val details = s.support.nextStarted(step3, "the new coupon")
        assertEquals("ALLFOR100", details.getStringExtra("PARAM_COUPON_CODE"))
        assertEquals("Coupon created", ShadowToast.getTextOfLatestToast())
        // The new code is listed together with the two stored ones.
        assertEquals(listOf("ALLFOR100", "MATHS500", "WELCOME10"), listed())
    }

    @Test
    fun aCodeAlreadyTakenIsRefusedByTheAvailabilityCheck() {
        val screen = s.support.launch<CreateCoupon>(stepOne("50"))
        edit(screen, R.id.couponName, "Another welcome")

        edit(screen, R.id.couponCode, "WELCOME10")

        // WELCOME10 is already stored, so the check shows the taken message.
        s.support.waitUntil("the code check") { s.text(screen, R.id.couponCodeError) == "This coupon code is taken, try another" }
        assertTrue(s.visible(screen, R.id.couponCodeError))
        assertFalse(s.visible(screen, R.id.greenTick))
        // While the code is taken, the tick stays hidden and the button stays disabled.
        assertFalse(screen.findViewById<Button>(R.id.button).isEnabled)
    }

    @Test
    fun switchingTheDiscountTypeSendsTheStartItShows() {
        val screen = s.support.launch<CouponCreateDiscountType>(Intent(s.app, CouponCreateDiscountType::class.java))
        // Two days ahead of now, so the picked start is later than the current time.
        val later = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        s.click(screen, R.id.startDateTime)
        // Idling shows the date picker fragment before it is looked up by its TAG.
        s.idle()
        ((screen.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment).dialog as DatePickerDialog).apply {
            updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Confirming the date brings up the time picker, found the same way after idling.
        s.idle()
        ((screen.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).dialog as TimePickerDialog).apply {
            updateTime(10, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        s.idle()

        // Switches to percent and back to flat between picking the start and submitting.
        s.click(screen, R.id.percentageDisc)
        s.click(screen, R.id.flatDiscount)
        edit(screen, R.id.discountAmount, "50")
        screen.findViewById<CheckBox>(R.id.checkbox1).isChecked = true
        s.click(screen, R.id.button)

        val bundle = s.support.nextStarted(screen, "step 2").getStringExtra("PARAM_COUPON_BUNDLE")
        val start = JsonParser.parseString(bundle).asJsonObject.get("startDateTime").asString.toLong()
        // The start sent is not later than now, so the date picked two days ahead is not what
        // reaches step 2. The bundle holds the start as epoch milliseconds in a string.
        assertTrue(start <= System.currentTimeMillis())
    }

    @Test
    fun aTakenCodeStaysRefusedAfterTheNameIsEdited() {
        val screen = s.support.launch<CreateCoupon>(stepOne("50"))
        edit(screen, R.id.couponName, "Another welcome")
        edit(screen, R.id.couponCode, "WELCOME10")
        s.support.waitUntil("the code check") { s.text(screen, R.id.couponCodeError) == "This coupon code is taken, try another" }

        // Editing the name afterwards must not clear the refusal.
        edit(screen, R.id.couponName, "Another welcome offer")
        s.click(screen, R.id.button)

        // No step 3 intent was started, so the button still refuses the taken code.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aShortCodeShowsItsLengthRuleAndStaysOnStepTwo() {
        val screen = s.support.launch<CreateCoupon>(stepOne("50"))
        edit(screen, R.id.couponName, "Sale")

        // Two characters, under the five a code needs.
        edit(screen, R.id.couponCode, "AB")
        s.click(screen, R.id.button)

        assertEquals("Coupon code needs at least 5 characters", s.text(screen, R.id.couponCodeError))
        assertEquals("Please fill in all required fields", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aPercentOver100IsRefusedAsTheScreenChecks() {
        val screen = s.support.launch<CouponCreateDiscountType>(Intent(s.app, CouponCreateDiscountType::class.java))
        s.click(screen, R.id.percentageDisc)
        assertEquals("Discount percent", s.text(screen, R.id.typeOfDiscount))
        assertTrue(s.visible(screen, R.id.percent_layout))

        // The presenter is called with 150 directly, since typing cannot reach three digits.
        screen.presenter.validatePercentAmount(150)

        assertEquals("Discount percent should be between 1 and 100", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)

        // Typed, the amount keeps two digits, and a valid percent moves on.
        edit(screen, R.id.discountAmount, "150")
        assertEquals("15", s.text(screen, R.id.discountAmount))
        screen.findViewById<CheckBox>(R.id.checkbox1).isChecked = true
        s.click(screen, R.id.button)
        assertEquals(CreateCoupon::class.java.name, s.support.nextStarted(screen, "step 2").component!!.className)
    }

    @Test
    fun stepOneWithoutAnAmountShowsWhatIsMissing() {
        val screen = s.support.launch<CouponCreateDiscountType>(Intent(s.app, CouponCreateDiscountType::class.java))

        // Submits an empty step 1, with no amount and no end date chosen.
        s.click(screen, R.id.button)

        assertTrue(s.visible(screen, R.id.discountAmountError))
        // With checkbox1 unchecked and no end picked, the end date error shows.
        assertTrue(s.visible(screen, R.id.endDateTimeError))
        assertEquals("Please fill in all required fields", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun editingLoadsTheCouponIntoStepOneAndTwo() {
        // Edit mode loads the stored coupon by its code.
        val intent = Intent(s.app, CouponCreateDiscountType::class.java)
            .putExtra("PARAM_EDIT_COUPON", true)
            .putExtra("PARAM_COUPON_CODE", "MATHS500")
        val screen = s.support.launch<CouponCreateDiscountType>(intent)
        // The amount field fills once the coupon loads: 500 for MATHS500.
        s.support.waitUntil("the coupon") { s.text(screen, R.id.discountAmount) == "500" }
        assertEquals("Edit coupon code", screen.supportActionBar!!.title)
        assertEquals("1000", s.text(screen, R.id.minOrderValue))
        // The amount cannot be changed while editing.
        assertFalse(screen.findViewById<View>(R.id.discountAmount).isEnabled)

        s.click(screen, R.id.button)
        val step2 = s.support.launch<CreateCoupon>(s.support.nextStarted(screen, "step 2"))
        // Step 2 arrives filled with the stored code, name, privacy and a maximum of 10 in
        // editCodeMaximum.
        assertEquals("MATHS500", s.text(step2, R.id.couponCode))
        assertEquals("Maths scholarship", s.text(step2, R.id.couponName))
        assertTrue(step2.findViewById<RadioButton>(R.id.privateCoupon).isChecked)
        assertEquals("10", s.text(step2, R.id.editCodeMaximum))
    }
}
