/*
 * Exercises a store course's page end to end under Robolectric. It covers opening the page from
 * the home or the course list, its tabs across recreation, coupons, a direct checkout, the cart
 * that adds a recommended course, checkout from a locked content item and a refused order. Tests
 * sign in through DataManager or AppTestSupport.logIn, then walk the screens in order, launching
 * each from the intent the previous one started. Purchases are checked through the course API
 * rather than on screen. PaymentGateway.paid is shared across tests and decides whether a payment
 * succeeds, so tearDown resets it.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.attachment.download.CourseContentFragment
import co.valmera.app.ui.common.store.course.CourseApi
import co.valmera.app.ui.common.store.courses.StoreCourseAdapter
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.payments.PaymentGateway
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A store course's page and its purchase: coupon, the cart with recommended courses, payment. */
@RunWith(RobolectricTestRunner::class)
class CourseDetailTest {

    /**
     * Made fresh for each test and closed in tearDown; it launches activities, waits on conditions
     * and holds the server whose last one-time code signIn reads.
     */
    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        // Taken from the application's component, so a session made through it is the one the
        // launched screens see.
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() {
        // The flag lives on PaymentGateway, not on this test, so a test that sets it true would
        // otherwise make payment succeed in the next test too.
        PaymentGateway.paid = false
        support.close()
    }

    /**
     * Requests a code, then verifies it with the code the server last issued for that mobile;
     * blockingGet makes sure the session exists before any screen opens.
     */
    private fun signIn(mobile: String) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /**
     * Asks the course overview endpoint, with the signed-in bearer, whether the course is
     * purchased; a missing part of the response throws on a !!, which fails the test rather than
     * reading as not bought.
     */
    private fun bought(courseId: Int) = dataManager.api(CourseApi::class.java).overview(dataManager.bearer(), courseId)
        .subscribeOn(Schedulers.io()).blockingGet().data!!.overViewCourseModel!!.metadata!!.isPurchased == 1

    /**
     * Null when the view isn't on the screen, so a wait that compares it keeps waiting instead of
     * throwing.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    /** The course's page as a tap on it in the course list opens it. */
    private fun openCourse(name: String): OnlineBatchDetailActivity {
        // An empty category and query give the unfiltered list of three courses; waiting for that
        // count keeps the tap from racing the load.
        val list = support.launch<CourseListingActivity>(Intent(app, CourseListingActivity::class.java)
            .putExtra("PARAM_TAB_CATEGORY_ID", "").putExtra("PARAM_QUERY_PARAM", ""))
        val courses = list.findViewById<RecyclerView>(R.id.rvCourses)
        support.waitUntil("the courses") { courses.adapter?.itemCount == 3 }
        list.onCourseClicked((courses.adapter as StoreCourseAdapter).courses.first { it.name == name })
        val screen = support.launch<OnlineBatchDetailActivity>(support.nextStarted(list, "the course's page"))
        // The name alone could be on screen before loading ends; a non-empty price shows the
        // overview request has answered.
        support.waitUntil("the overview") { text(screen, R.id.tv_overview_name) == name && text(screen, R.id.tv_overview_price) != "" }
        return screen
    }

    private fun applyCoupon(screen: Activity, code: String) {
        screen.findViewById<EditText>(R.id.et_coupon_code).setText(code)
        screen.findViewById<View>(R.id.btn_apply_coupon).performClick()
    }

    /** Pays on the payment screen the checkout opened and hands its answer back. */
    private fun pay(from: Activity, check: (CommonOnlinePayActivity) -> Unit = {}): Int {
        // The checkout only starts an intent, so the payment screen is launched here by hand, and
        // its result is handed back with receiveResult because Robolectric does not deliver
        // activity results on its own.
        val request = support.nextStarted(from, "the payment screen")
        assertEquals(CommonOnlinePayActivity::class.java.name, request.component!!.className)
        val payScreen = support.launch<CommonOnlinePayActivity>(request)
        // Runs before the pay button is pressed, so a check sees the screen as it opened.
        check(payScreen)
        payScreen.findViewById<View>(R.id.btn_online_pay_now).performClick()
        shadowOf(from).receiveResult(request, shadowOf(payScreen).resultCode, shadowOf(payScreen).resultIntent)
        // RESULT_OK when PaymentGateway.paid is true and RESULT_CANCELED when it is false, as the
        // checkout tests assert.
        return shadowOf(payScreen).resultCode
    }

    @Test
    fun studentOpensACourseFromTheHomeWithItsTabs() {
        val home = support.logIn(STUDENT, StudentHomeActivity::class.java)
        support.tapRow(home, R.id.rv_home_tab_list, "Class 10 Science Crash Course")
        // Here the page is reached from a home row rather than the course list; the price shows
        // with the rupee sign and two decimals.
        val screen = support.launch<OnlineBatchDetailActivity>(support.nextStarted(home, "the course's page"))
        support.waitUntil("the overview") { text(screen, R.id.tv_overview_name) == "Class 10 Science Crash Course" && text(screen, R.id.tv_overview_price) != "" }
        assertEquals("₹1,999.00", text(screen, R.id.tv_overview_price))
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        // A student's tabs: no Students tab, which only the course's tutor may open.
        assertEquals(listOf("OVERVIEW", "CONTENT", "LIVE", "ANNOUNCEMENTS", "UPDATES"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        // Index 3 is ANNOUNCEMENTS in the titles just asserted; its fragment fills its items only
        // after the tab is shown, hence the wait for two.
        pager.currentItem = 3
        support.waitUntil("the announcements") { screen.announcementsFragment?.items?.size == 2 }
        assertEquals("Live revision on Sunday", screen.announcementsFragment!!.items[0].get("name").asString)
    }

    @Test
    fun aTabStillLoadsAfterTheScreenIsMadeAnew() {
        val home = support.logIn(STUDENT, StudentHomeActivity::class.java)
        support.tapRow(home, R.id.rv_home_tab_list, "Class 10 Science Crash Course")
        // Built with Robolectric.buildActivity rather than support.launch, so the test holds the
        // controller that recreate needs.
        val controller = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, support.nextStarted(home, "the course's page")).setup()
        support.waitUntil("the overview") { text(controller.get(), R.id.tv_overview_name) == "Class 10 Science Crash Course" }
        // As a turn of the phone does: the fragment manager keeps the tabs' fragments.
        val screen = controller.recreate().get()
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        // The recreated activity builds its pager afresh, so the test waits for its five tabs
        // before switching.
        support.waitUntil("the tabs again") { pager.adapter?.count == 5 }
        pager.currentItem = 3
        support.waitUntil("the announcements") { screen.announcementsFragment?.items?.size == 2 }
        // isAdded shows that the announcements fragment found after recreation is attached to the
        // new activity.
        assertTrue(screen.announcementsFragment!!.isAdded)
    }

    @Test
    fun aCouponLowersThePriceAndAWrongOneIsRefused() {
        signIn(STUDENT)
        val screen = openCourse("Class 10 Science Crash Course")
        // An empty code is refused at once, without a request, so the status is asserted without
        // waiting.
        applyCoupon(screen, "")
        assertEquals("Enter a coupon code", text(screen, R.id.tv_coupon_status))
        applyCoupon(screen, "NOPE")
        support.waitUntil("the refusal") { text(screen, R.id.tv_coupon_status) == "No such coupon code" }
        // The refused code leaves the price at 1,999.00.
        assertEquals("₹1,999.00", text(screen, R.id.tv_overview_price))
        // Lower case here and upper case in the cart test give the same price, so the code matches
        // regardless of case; 1,999.00 less 399.80, one fifth, leaves 1,599.20.
        applyCoupon(screen, "science20")
        support.waitUntil("the lower price") { text(screen, R.id.tv_overview_price) == "₹1,599.20" }
        assertEquals("Coupon science20 applied: you save ₹399.80", text(screen, R.id.tv_coupon_status))
    }

    @Test
    fun checkoutNotPaidLeavesTheCourseUnbought() {
        signIn(STUDENT)
        val screen = openCourse("Board Exam Bundle: Maths and Science")
        // For this course Buy now goes straight to payment, while the Science course goes to the
        // cart first.
        screen.findViewById<View>(R.id.btn_buy_now).performClick()
        // The check compares the payment screen's amount with the course page's price, so both
        // must show the same formatted figure.
        assertEquals(Activity.RESULT_CANCELED, pay(screen) { assertEquals("Amount: " + text(screen, R.id.tv_overview_price), text(it, R.id.tv_online_pay_amount)) })
        // 503 is the course opened here, as the paid checkout confirms; a cancelled payment leaves
        // it unbought.
        assertTrue(!bought(503))
    }

    @Test
    fun checkoutPaidBuysTheCourse() {
        signIn(STUDENT)
        PaymentGateway.paid = true
        val screen = openCourse("Board Exam Bundle: Maths and Science")
        screen.findViewById<View>(R.id.btn_buy_now).performClick()
        assertEquals(Activity.RESULT_OK, pay(screen))
        // After a paid checkout the page starts itself again with PARAM_COURSE_PURCHASED set; the
        // test reads that off the started intent without launching it.
        val reopened = support.nextStarted(screen, "the course's page again")
        assertEquals(OnlineBatchDetailActivity::class.java.name, reopened.component!!.className)
        assertTrue(reopened.getBooleanExtra("PARAM_COURSE_PURCHASED", false))
        assertTrue(bought(503))
    }

    @Test
    fun theCartAddsARecommendedCourseToTheCouponPriceAndBuysBoth() {
        signIn(STUDENT)
        PaymentGateway.paid = true
        val screen = openCourse("Class 10 Science Crash Course")
        applyCoupon(screen, "SCIENCE20")
        support.waitUntil("the lower price") { text(screen, R.id.tv_overview_price) == "₹1,599.20" }
        screen.findViewById<View>(R.id.btn_buy_now).performClick()
        val request = support.nextStarted(screen, "the cart")
        assertEquals(RecommendBundleCourseActivity::class.java.name, request.component!!.className)
        val cart = support.launch<RecommendBundleCourseActivity>(request)
        // The cart's bill starts at the coupon price, so the coupon carries over from the page.
        support.waitUntil("the bill") { text(cart, R.id.btn_bottom) == "Pay 1599.20" }
        val offered = cart.findViewById<RecyclerView>(R.id.rv_courseList)
        // One recommended course is offered; ticking it adds 4,999.00, giving 1,599.20 + 4,999.00
        // = 6,598.20.
        support.waitUntil("the recommended course") { offered.childCount == 1 }
        (offered.getChildAt(0) as CheckBox).performClick()
        support.waitUntil("the bill with both") { text(cart, R.id.btn_bottom) == "Pay 6598.20" }
        cart.findViewById<View>(R.id.btn_bottom).performClick()
        assertEquals(Activity.RESULT_OK, pay(cart))
        // After a successful payment the cart finishes with RESULT_OK, and both the Science
        // course, 502, and the bundle, 503, are bought.
        support.waitUntil("the cart closed") { cart.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cart).resultCode)
        assertTrue(bought(502) && bought(503))
    }

    @Test
    fun aLockedItemInAFolderStartsTheCheckoutAfterTheStateIsPicked() {
        signIn(STUDENT)
        val screen = openCourse("Class 10 Science Crash Course")
        // Only id, name and type FOLDER are set; onUploadStarted is then called with 502, the
        // Science course's id, and the page's amount.
        val physics = ContentBaseModel().apply {
            id = 11
            name = "Physics"
            type = "FOLDER"
        }
        // As a tap on the content tab's folder does.
        screen.onUploadStarted(502, physics, screen.amountOrZero(), "Physics")
        val content = support.launch<ContentActivity>(support.nextStarted(screen, "the folder"))
        val fragment = content.supportFragmentManager.findFragmentByTag("ContentFragment") as CourseContentFragment
        // startCheckout is called only after both the folder's items and stateDialog have loaded.
        support.waitUntil("the folder's items and the course") { fragment.items.size == 1 && content.stateDialog != null }
        assertEquals(1, fragment.items[0].get("isLocked").asInt)
        // A locked item starts the checkout; no state is known yet, so the picker comes first.
        content.startCheckout("course_content", false)
        val sheet = ShadowDialog.getLatestDialog()
        val decor = sheet.window!!.decorView
        // The dialog's window is measured and laid out by hand at a phone-sized width; without
        // that the state list makes no rows and childCount stays 0.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        decor.layout(0, 0, 1080, decor.measuredHeight)
        val states = sheet.findViewById<RecyclerView>(R.id.rv_country)
        support.waitUntil("the states") { states.childCount == 3 }
        // Row 1 is the state passed on, Maharashtra, as PARAM_STATE shows.
        states.getChildAt(1).performClick()
        sheet.findViewById<View>(R.id.btn_bottom).performClick()
        val request = support.nextStarted(content, "the payment screen")
        assertEquals(CommonOnlinePayActivity::class.java.name, request.component!!.className)
        // 199900 is the full 1,999.00 in hundredths, since no coupon was applied on this page.
        assertEquals(199900L, request.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals("Maharashtra", request.getStringExtra("PARAM_STATE"))
    }

    @Test
    fun anOrderForAnotherAmountThanTheCoursesCostIsRefused() {
        signIn(STUDENT)
        // The order names course 502, whose price is 1,999.00, but claims an amount of 100.
        val body = com.google.gson.JsonObject().apply {
            add("courseIds", com.google.gson.JsonArray().apply { add(502) })
            addProperty("amount", 100)
        }
        // runCatching captures the HTTP error, and RetrofitException.from reads the server's
        // message, which gives the real amount.
        val error = runCatching {
            dataManager.api(CourseApi::class.java).order(dataManager.bearer(), body).subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals("The amount to pay has changed to 1999.00",
            co.valmera.app.data.network.retrofit.RetrofitException.from(error!!).errorMessage)
    }

    companion object {
        const val STUDENT = "9876543211"
        const val TUTOR = "9876543210"
    }
}
