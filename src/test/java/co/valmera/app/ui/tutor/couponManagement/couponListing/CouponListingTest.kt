/*
 * Drives the coupon listing as the tutor sees it. The listing is opened through a deep link and
 * lists the org's two seeded coupons, and tests act on rows through the options sheet each row
 * opens. statusOf and openOptions lay out each row in turn and find a coupon by its code rather
 * than its position, failing with an AssertionError if the code is absent. Changes made from the
 * sheet are checked by the toast, by the list reloading, and for deletion by asking the backend
 * directly.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.tutor.couponManagement.CouponScreens
import co.valmera.app.ui.tutor.couponManagement.CouponScreens.Companion.TUTOR
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CouponListingTest {

    private lateinit var s: CouponScreens

    @Before
    fun setUp() {
        s = CouponScreens()
        s.signIn(TUTOR)
    }

    @After
    fun tearDown() = s.close()

    /** The listing as the tutor's home opens it, through the coupons deep link, once its rows show. */
    private fun openListing(): CouponListing {
        val model = DeeplinkModel().apply { screen = "COUPON_CREATE" }
        val screen = s.support.launch<CouponListing>(DeepLinkHandler.getDeeplinkIntent(s.app, model)!!)
        // The heading with the count fills in once the coupons load, which ends the wait.
        s.support.waitUntil("the coupons") { s.text(screen, R.id.tv_description).isNotEmpty() }
        return screen
    }

    private fun list(screen: CouponListing): RecyclerView = screen.findViewById(R.id.recyclerView)

    private fun statusOf(screen: CouponListing, code: String): String {
        val rows = list(screen)
        for (i in 0 until rows.adapter!!.itemCount) {
            val row = s.row(rows, i)
            if (s.text(row, R.id.tvCouponCode) == code) return s.text(row, R.id.tvCouponStatus)
        }
        throw AssertionError("$code is not listed")
    }

    private fun openOptions(screen: CouponListing, code: String): View {
        val rows = list(screen)
        for (i in 0 until rows.adapter!!.itemCount) {
            val row = s.row(rows, i)
            if (s.text(row, R.id.tvCouponCode) == code) {
                row.findViewById<View>(R.id.ivCouponOptions).performClick()
                // The options sheet is the latest dialog. Its root view is returned so that
                // callers can reach any of its items.
                return s.latestDialog().findViewById<View>(R.id.ll_delete)!!.rootView
            }
        }
        throw AssertionError("$code is not listed")
    }

    @Test
    fun theOrgsCouponsAreListedAndOneIsDeactivated() {
        val screen = openListing()

        assertEquals("Coupon codes", screen.supportActionBar!!.title)
        assertEquals("Your coupon codes (2)", s.text(screen, R.id.tv_description))
        assertEquals(2, list(screen).adapter!!.itemCount)
        assertEquals("ACTIVE", statusOf(screen, "MATHS500"))
        assertEquals("Private", s.text(s.row(list(screen), 0), R.id.tvCouponType))

        val sheet = openOptions(screen, "MATHS500")
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.ll_make_inactive).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.ll_make_active).visibility)
        sheet.findViewById<View>(R.id.ll_make_inactive).performClick()
        // Making a coupon inactive asks for confirmation, and answerAlert taps the positive
        // button.
        s.answerAlert()

        s.support.waitUntil("the status change") { ShadowToast.getTextOfLatestToast() == "Coupon code is inactive now" }
        // The toast and the reloaded list each get their own wait. The other coupon must keep its
        // status.
        s.support.waitUntil("the list again") { statusOf(screen, "MATHS500") == "INACTIVE" }
        assertEquals("ACTIVE", statusOf(screen, "WELCOME10"))
    }

    @Test
    fun aCouponSomebodyUsedOffersNoEditOrDelete() {
        val screen = openListing()

        // This coupon has been used, so its sheet hides edit and delete but still offers history
        // and sharing.
        val sheet = openOptions(screen, "WELCOME10")

        assertEquals(View.GONE, sheet.findViewById<View>(R.id.ll_edit_coupon).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.ll_delete).visibility)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.ll_view_edit_history).visibility)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.ll_sharecoupon).visibility)
    }

    @Test
    fun searchingNarrowsTheList() {
        val screen = openListing()

        // Passing false sets the query without submitting it, and that alone must narrow the list.
        screen.findViewById<SearchView>(R.id.search_view).setQuery("welcome", false)

        s.support.waitUntil("the search") { s.text(screen, R.id.tv_description) == "Your coupon codes (1)" }
        assertEquals(1, list(screen).adapter!!.itemCount)
        assertEquals("WELCOME10", s.text(s.row(list(screen), 0), R.id.tvCouponCode))
    }

    @Test
    fun anActiveCouponIsNotDeletedButAnInactiveOneIs() {
        val screen = openListing()

        openOptions(screen, "MATHS500").findViewById<View>(R.id.ll_delete).performClick()
        // Deleting an active coupon shows a ConfirmDialog refusing it and leaves both rows in
        // place.
        val refusal = s.latestDialog() as ConfirmDialog
        assertEquals("Cannot delete coupon", refusal.title)
        assertEquals(2, list(screen).adapter!!.itemCount)

        openOptions(screen, "MATHS500").findViewById<View>(R.id.ll_make_inactive).performClick()
        s.answerAlert()
        s.support.waitUntil("the status change") { statusOf(screen, "MATHS500") == "INACTIVE" }
        // Once the coupon is inactive, delete asks for confirmation instead of refusing, and
        // answering yes removes it.
        openOptions(screen, "MATHS500").findViewById<View>(R.id.ll_delete).performClick()
        s.answerAlert()

        s.support.waitUntil("the delete") { ShadowToast.getTextOfLatestToast() == "Coupon code deleted" }
        s.support.waitUntil("the list again") { list(screen).adapter!!.itemCount == 1 }
        // Asking the backend directly checks the deletion beyond the list on screen.
        val left = s.api().coupons(s.dataManager.bearer(), 1, null).subscribeOn(Schedulers.io()).blockingGet()
        assertEquals(listOf("WELCOME10"), left.data!!.coupons!!.map { it.couponCode!!.code })
    }

    @Test
    fun createAndDetailsOpenTheirScreens() {
        val screen = openListing()

        // The add button starts the first creation step. Only the started intent is checked, and
        // no screen is launched.
        screen.findViewById<View>(R.id.fabIcon).performClick()
        assertEquals(CouponCreateDiscountType::class.java.name, s.support.nextStarted(screen, "step 1").component!!.className)

        s.row(list(screen), 0).performClick()
        val details = s.support.nextStarted(screen, "the details")
        assertEquals(CouponDetails::class.java.name, details.component!!.className)
        // Either code is accepted, so the test does not depend on the row order.
        assertTrue(details.getStringExtra("PARAM_COUPON_CODE") in setOf("WELCOME10", "MATHS500"))
    }
}
