/*
 * Checks two screens reached from the coupon listing. The help screen opens from the listing's
 * first toolbar option, and each of its four steps expands and collapses on its own. The share
 * screen is opened straight from its deep link. Setup signs in as the tutor through a fresh
 * CouponScreens, which is closed after each test.
 */
package co.valmera.app.ui.tutor.couponManagement.couponHelp

import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.tutor.couponManagement.CouponScreens
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponShare.CouponShare
import co.valmera.app.utils.DeepLinkHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class CouponHelpTest {

    private lateinit var s: CouponScreens

    @Before
    fun setUp() {
        s = CouponScreens()
        s.signIn("9876543210")
    }

    @After
    fun tearDown() = s.close()

    @Test
    fun theListsHelpShowsFourStepsThatOpenAndClose() {
        val listing = s.support.launch<CouponListing>(
            DeepLinkHandler.getDeeplinkIntent(s.app, DeeplinkModel().apply { screen = "SCREEN_COUPONS" })!!
        )
        // Selecting option_1 on the listing starts the help screen, and nextStarted picks up the
        // intent it started.
        listing.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        val help = s.support.launch<CouponHelp>(s.support.nextStarted(listing, "the coupon help"))
        assertEquals("Information", help.findViewById<Toolbar>(R.id.toolbar).title)

        // Each triple holds a step's expand arrow, collapse arrow and info panel.
        val steps = listOf(
            Triple(R.id.stepOneArrowDown, R.id.stepOneArrowUp, R.id.ll_stepOneInfo),
            Triple(R.id.stepTwoArrowDown, R.id.stepTwoArrowUp, R.id.ll_stepTwoInfo),
            Triple(R.id.stepThreeArrowDown, R.id.stepThreeArrowUp, R.id.ll_stepThreeInfo),
            Triple(R.id.stepFourArrowDown, R.id.stepFourArrowUp, R.id.ll_stepFourInfo)
        )
        // Opening a step shows its panel and collapse arrow and hides its expand arrow. Earlier
        // steps stay open, so all four are open after the loop.
        for ((down, up, info) in steps) {
            assertTrue(!s.visible(help, info))
            s.click(help, down)
            assertTrue(s.visible(help, info) && s.visible(help, up) && !s.visible(help, down))
        }
        // Closing one step leaves the others open.
        s.click(help, R.id.stepTwoArrowUp)
        assertEquals(listOf(true, false, true, true), steps.map { s.visible(help, it.third) })
        assertTrue(s.visible(help, R.id.stepTwoArrowDown))
    }

    @Test
    fun theShareScreenOpensFromItsLink() {
        val share = s.support.launch<CouponShare>(
            DeepLinkHandler.getDeeplinkIntent(s.app, DeeplinkModel().apply { screen = "COUPON_SHARE" })!!
        )
        // The share layout is read child by child. Every child must be a TextView, and exactly the
        // title and the info string must appear, in that order.
        val content = share.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        val texts = (0 until content.childCount).map { (content.getChildAt(it) as android.widget.TextView).text.toString() }
        assertEquals(listOf("Share coupon", share.getString(R.string.coupon_share_info)), texts)
        assertTrue(!share.isFinishing)
    }
}
