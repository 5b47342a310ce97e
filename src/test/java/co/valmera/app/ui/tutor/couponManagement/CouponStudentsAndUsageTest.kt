/*
 * Drives the screens that show a coupon's students and its redemptions, opening each from
 * CouponDetails as a tap there would, and checks them against the seeded coupons and the backend.
 * The helpers chain: details launches CouponDetails and waits for the code, students taps the
 * eligible-students row and launches the intent that tap started, and names reads every row's name
 * after layout. No one is signed in at setup, so each test signs in itself, and the redemption
 * test does so after its redeemAs calls.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponScreens.Companion.STUDENT
import co.valmera.app.ui.tutor.couponManagement.CouponScreens.Companion.TUTOR
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Who a coupon is for and who used it, reached from the coupon's details as the listing opens them. */
@RunWith(RobolectricTestRunner::class)
class CouponStudentsAndUsageTest {

    private lateinit var s: CouponScreens

    @Before
    fun setUp() {
        s = CouponScreens()
    }

    @After
    fun tearDown() = s.close()

    private fun details(code: String): CouponDetails {
        val screen = s.support.launch<CouponDetails>(Intent(s.app, CouponDetails::class.java)
            .putExtra("PARAM_COUPON_CODE", code).putExtra("PARAM_IS_EDITABLE", true))
        // The screen showing this coupon's code marks the details as loaded.
        s.support.waitUntil("the coupon") { s.text(screen, R.id.tvCode) == code }
        return screen
    }

    private fun students(code: String): CouponStudentDetails {
        val from = details(code)
        s.click(from, R.id.tvEligibleStudents)
        // The click only starts an intent. nextStarted takes that intent and launch builds the
        // screen from it, so the extras are the ones CouponDetails set.
        val screen = s.support.launch<CouponStudentDetails>(s.support.nextStarted(from, "the students"))
        // Either a count or the empty state ends the wait, whether or not the coupon has students.
        s.support.waitUntil("the students") { s.text(screen, R.id.selectedCount).isNotEmpty() || s.visible(screen, R.id.emptyStateStudent) }
        return screen
    }

    private fun names(list: RecyclerView): List<String> =
        (0 until list.adapter!!.itemCount).map { s.text(s.row(list, it), R.id.tvStudentName) }

    @Test
    fun thePrivateCouponsStudentsAreListedAndEditOpensStepFour() {
        s.signIn(TUTOR)
        val screen = students("MATHS500")

        assertEquals("Eligible students", screen.supportActionBar!!.title)
        assertEquals("Students (2)", s.text(screen, R.id.selectedCount))
        assertEquals(listOf("Ravi Student", "Nisha Student"), names(screen.findViewById(R.id.recyclerView)))

        val edit = screen.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.option_1)
        assertTrue(edit.isVisible)
        // A true result means the screen handled the edit item. The intent it started must reopen
        // step four in edit mode for the same code.
        assertTrue(screen.onOptionsItemSelected(edit))
        val next = s.support.nextStarted(screen, "step 4")
        assertEquals(CouponStudentSelection::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false))
        assertEquals("MATHS500", next.getStringExtra("PARAM_COUPON_CODE"))
    }

    @Test
    fun stepFourChoosesTheStudentsOfACouponAgain() {
        s.signIn(TUTOR)
        val intent = Intent(s.app, CouponStudentSelection::class.java)
            .putExtra("PARAM_COUPON_COURSE_EDIT", true).putExtra("PARAM_COUPON_CODE", "MATHS500")
        val screen = s.support.launch<CouponStudentSelection>(intent)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The wait is for at least four rows, more than the coupon's two, so other students are
        // offered too.
        s.support.waitUntil("the students") { list.adapter!!.itemCount >= 4 }
        assertEquals("Edit student list", screen.supportActionBar!!.title)

        // The toggle selects every row, and its label then reads Deselect all. The button saves
        // that choice.
        s.click(screen, R.id.selectdeselectStudent)
        assertEquals("Deselect all", s.text(screen, R.id.selectdeselectStudent))
        s.click(screen, R.id.button)

        s.support.waitUntil("the update") { ShadowToast.getTextOfLatestToast() == "Students of the coupon updated" }
        // After selecting all, the coupon's student count on the backend must equal the number of
        // rows offered.
        val all = s.api().couponStudents(s.dataManager.bearer(), "MATHS500", 1).subscribeOn(Schedulers.io()).blockingGet()
        assertEquals(list.adapter!!.itemCount, all.data!!.data!!.totalCount)
    }

    @Test
    fun aPublicCouponIsForEveryStudent() {
        s.signIn(TUTOR)
        val screen = students("WELCOME10")

        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(names(list).containsAll(listOf("Ravi Student", "Nisha Student", "Kabir Student", "Tara Student")))
        assertEquals("Students (${list.adapter!!.itemCount})", s.text(screen, R.id.selectedCount))
    }

    @Test
    fun theUsesOfACouponAreListedWithTheirAmounts() {
        s.signIn(TUTOR)
        val from = details("WELCOME10")
        s.click(from, R.id.tvUsage)
        val screen = s.support.launch<CouponUsageDetails>(s.support.nextStarted(from, "the uses"))
        s.support.waitUntil("the uses") { s.visible(screen, R.id.redeemList) }

        assertEquals("Used 2 times", s.text(screen, R.id.tv_title))
        assertEquals("Code: WELCOME10", s.text(screen, R.id.tv_description))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("Kabir Student", s.text(s.row(list, 0), R.id.tvStudentName))
        assertEquals("Nisha Student", s.text(s.row(list, 1), R.id.tvStudentName))

        // Tapping a row opens a sheet with that use's amounts: 2,999 less 299.90 (ten percent)
        // leaves 2,699.10.
        s.row(list, 0).performClick()
        val sheet = s.latestDialog()
        assertEquals("2,999", sheet.findViewById<TextView>(R.id.tvCoursePrice).text.toString())
        assertEquals(" - 299.90", sheet.findViewById<TextView>(R.id.tvCouponDiscount).text.toString())
        assertEquals("2,699.10", sheet.findViewById<TextView>(R.id.tvAmountPaid).text.toString())
    }

    @Test
    fun aStudentsRedemptionIsRecordedAndShown() {
        assertTrue(s.redeemAs(STUDENT, "MATHS500", "501").isSuccess)
        // The limit of one use per student holds.
        assertEquals(true, s.redeemAs(STUDENT, "MATHS500", "501").exceptionOrNull() != null)

        // redeemAs left the student signed in, so the tutor signs in again before opening the
        // uses.
        s.signIn(TUTOR)
        val screen = s.support.launch<CouponUsageDetails>(Intent(s.app, CouponUsageDetails::class.java).putExtra("PARAM_COUPON_CODE", "MATHS500"))
        s.support.waitUntil("the uses") { s.visible(screen, R.id.redeemList) }
        assertEquals("Used 1 times", s.text(screen, R.id.tv_title))
        assertEquals("Ravi Student", s.text(s.row(screen.findViewById(R.id.recyclerView), 0), R.id.tvStudentName))
    }

    @Test
    fun anUnusedCouponShowsTheEmptyState() {
        // Nobody redeems MATHS500 in this test, so the screen shows the empty state and hides the
        // list.
        s.signIn(TUTOR)
        val screen = s.support.launch<CouponUsageDetails>(Intent(s.app, CouponUsageDetails::class.java).putExtra("PARAM_COUPON_CODE", "MATHS500"))

        s.support.waitUntil("the uses") { s.visible(screen, R.id.emptyState) }
        assertFalse(s.visible(screen, R.id.redeemList))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.emptyState).visibility)
    }
}
