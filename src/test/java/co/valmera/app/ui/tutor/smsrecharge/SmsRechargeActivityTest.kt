/*
 * Robolectric tests for the recharge screen, which sells SMS packs or, with the "live" extra, live
 * class hours. Tests sign in through DataManager, open the screen once its plans show, and check
 * the server's balance through SmsRechargeApi instead of the screen. The pay path goes from the
 * screen to CommonOnlinePayActivity, and its result is handed back by hand with receiveResult. The
 * static PaymentGateway.paid flag decides whether a payment goes through. Further tests cover a
 * student being turned away and an organization with in-app payments off.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.CTAModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.payments.PaymentGateway
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SmsRechargeActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        // PaymentGateway.paid is static, so it is reset both before and after each test; otherwise
        // one test's true would carry into the next.
        PaymentGateway.paid = false
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() {
        PaymentGateway.paid = false
        support.close()
    }

    private fun signIn(mobile: String) {
        // Each call runs on the io scheduler and blocks until it finishes, so the session exists
        // before any screen opens.
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /**
     * Balances are read from the server with the saved bearer token, so the checks test what was
     * really credited.
     */
    private fun smsLeft(): Long = dataManager.api(SmsRechargeApi::class.java).smsDetails(dataManager.bearer())
        .subscribeOn(Schedulers.io()).blockingGet().data!!.smsLeft

    private fun durationLeft(): String? = dataManager.api(SmsRechargeApi::class.java).liveStreamDetails(dataManager.bearer())
        .subscribeOn(Schedulers.io()).blockingGet().data!!.durationLeft

    /** The screen as the drawer (SMS) or the live class screen ("live") starts it, once its plans show. */
    private fun openRecharge(live: Boolean = false): SmsRechargeActivity {
        val intent = Intent(app, SmsRechargeActivity::class.java)
        if (live) intent.putExtra("live", true)
        val screen = support.launch<SmsRechargeActivity>(intent)
        // The first pack's label is filled only once the plans have loaded, so a non-empty label
        // is the sign to go on.
        support.waitUntil("the recharge plans") { text(screen, R.id.tv_min_sms).isNotEmpty() }
        return screen
    }

    private fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<TextView>(id).performClick()
    }

    /** Taps pay on the screen, then "pay now" on the pay screen it opens; answers the pay request and the pay screen. */
    private fun payThroughGateway(screen: SmsRechargeActivity): Pair<Intent, CommonOnlinePayActivity> {
        click(screen, R.id.btn_pay)
        val request = support.nextStarted(screen, "the pay screen")
        assertEquals(CommonOnlinePayActivity::class.java.name, request.component!!.className)
        val pay = support.launch<CommonOnlinePayActivity>(request)
        pay.findViewById<Button>(R.id.btn_online_pay_now).performClick()
        return request to pay
    }

    @Test
    fun smsPlansAreListedWithTheBalance() {
        signIn(TUTOR)
        val screen = openRecharge()

        assertEquals("SMS recharge", screen.supportActionBar!!.title)
        // The balance starts at 120 SMS.
        assertEquals("120", text(screen, R.id.tv_sms_left))
        assertEquals("+ 500", text(screen, R.id.tv_min_sms))
        assertEquals("+ 1000", text(screen, R.id.tv_min_sms_2x))
        assertEquals("+ 2500", text(screen, R.id.tv_min_sms_5x))
        assertEquals("GST (18.0%)", text(screen, R.id.gstText))

        click(screen, R.id.tv_min_sms)
        click(screen, R.id.tv_min_sms_2x)
        // 500 + 1000 gives 1500 SMS at a subtotal of 300; 18% GST adds 54, so the button reads
        // ₹354.00.
        assertEquals("1500", text(screen, R.id.tv_total_sms))
        assertEquals("300", text(screen, R.id.tv_subtotal_sms))
        assertEquals("54", text(screen, R.id.tv_gst_sms))
        assertEquals("Recharge for ₹354.00", text(screen, R.id.btn_pay))

        click(screen, R.id.tv_clear)
        assertEquals("0", text(screen, R.id.tv_total_sms))
    }

    @Test
    fun payingWithNothingChosenOpensNoPayment() {
        signIn(TUTOR)
        val screen = openRecharge()

        click(screen, R.id.btn_pay)

        // With no pack chosen, paying only shows a toast and starts no activity.
        assertEquals("Please choose a pack first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aDeclinedPaymentAddsNoCredits() {
        signIn(TUTOR)
        val screen = openRecharge()
        click(screen, R.id.tv_min_sms)

        val (request, pay) = payThroughGateway(screen)

        // The amount goes in hundredths: one 500 pack is 100 plus 18 GST, which is ₹118.00, so
        // 11800. The pack size goes in PARAM_ID.
        assertEquals(11800L, request.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals("500", request.getStringExtra("PARAM_ID"))
        // With paid false, the pay screen stays open with RESULT_CANCELED. Handing that back
        // leaves the recharge screen open and the balance at 120.
        assertFalse(pay.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        assertEquals(120L, smsLeft())
    }

    @Test
    fun aPackIsPricedOnADeviceInMarathi() {
        signIn(TUTOR)
        val screen = openRecharge()
        val locale = Locale.getDefault()
        // The default locale is JVM-wide, so it is restored in finally. Under mr-IN, the label and
        // the amount have to come out as they do in English.
        Locale.setDefault(Locale.forLanguageTag("mr-IN"))
        try {
            click(screen, R.id.tv_min_sms)
            assertEquals("Recharge for ₹118.00", text(screen, R.id.btn_pay))
            click(screen, R.id.btn_pay)
            assertEquals(11800L, support.nextStarted(screen, "the pay screen").getLongExtra("PARAM_AMOUNT", 0))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aPaymentTheGatewayDidNotTakeIsRefused() {
        signIn(TUTOR)
        val screen = openRecharge()

        // The presenter is called directly while paid is false, so the server must refuse to
        // credit the payment.
        screen.presenter.verifySmsPayment("pay_0123456789abcd", 11800L, 500L)

        support.waitUntil("the refusal") {
            ShadowToast.getTextOfLatestToast() == "We could not confirm this payment, so nothing was added"
        }
        assertFalse(screen.isFinishing)
        assertEquals(120L, smsLeft())
    }

    @Test
    fun aPaidRechargeAddsTheCredits() {
        signIn(TUTOR)
        // paid is set before the screen opens, so the whole flow sees a successful gateway.
        PaymentGateway.paid = true
        val screen = openRecharge()
        click(screen, R.id.tv_min_sms)
        click(screen, R.id.tv_min_sms_2x)

        val (request, pay) = payThroughGateway(screen)

        assertTrue(pay.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
        // The pay screen's result intent is passed back so the screen can check the payment with
        // the server.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(pay).resultIntent)
        support.waitUntil("the recharge") { screen.isFinishing }
        assertEquals("SMS credits added", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // 120 + 1500 = 1620 SMS after the recharge.
        assertEquals(1620L, smsLeft())
    }

    @Test
    fun aPaidLiveRechargeAddsHours() {
        signIn(TUTOR)
        PaymentGateway.paid = true
        // The "live" extra switches the title, the balance and the packs to hours.
        val screen = openRecharge(live = true)

        assertEquals("Recharge live hours", screen.supportActionBar!!.title)
        assertEquals("2 hrs 30 mins", text(screen, R.id.tv_sms_left))
        assertEquals("+ 5", text(screen, R.id.tv_min_sms))
        assertEquals("+ 10", text(screen, R.id.tv_min_sms_2x))
        assertEquals("+ 20", text(screen, R.id.tv_min_sms_5x))
        click(screen, R.id.tv_min_sms)
        // One 5-hour pack costs 497.50, and 18% of that is 89.55.
        assertEquals("497.50", text(screen, R.id.tv_subtotal_sms))
        assertEquals("89.55", text(screen, R.id.tv_gst_sms))

        val (request, pay) = payThroughGateway(screen)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(pay).resultIntent)

        support.waitUntil("the recharge") { screen.isFinishing }
        assertEquals("Live hours added", ShadowToast.getTextOfLatestToast())
        // 2 hrs 30 mins plus the 5-hour pack gives 7 hrs 30 mins on the server.
        assertEquals("7 hrs 30 mins", durationLeft())
    }

    @Test
    fun aStudentIsTurnedAway() {
        signIn(STUDENT)
        // The screen is built and set up directly, and the toast and finishing state are checked
        // right after setup.
        val screen = Robolectric.buildActivity(SmsRechargeActivity::class.java, Intent(app, SmsRechargeActivity::class.java))
            .setup().get()

        assertEquals("You do not have permission to do this", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anOrgWithoutInAppPaymentsSendsTheTutorToSupport() {
        signIn(TUTOR)
        // The saved organization has payments switched off and a help deeplink of screen
        // UTIL_BROWSER.
        dataManager.saveOrganizationDetails(OrganizationDetails().apply {
            isPaymentEnabled = 0
            helpAndSupport = CTAModel().apply {
                deeplink = DeeplinkModel().apply {
                    screen = "UTIL_BROWSER"
                    paramOne = "https://valmera.test/support"
                }
            }
        })

        val screen = support.launch<SmsRechargeActivity>(Intent(app, SmsRechargeActivity::class.java))

        // This local support is the intent the screen started: a view intent for the help link.
        // The screen finishes at the same time.
        val support = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals("https://valmera.test/support", support.dataString)
        assertTrue(screen.isFinishing)
    }

    private companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
