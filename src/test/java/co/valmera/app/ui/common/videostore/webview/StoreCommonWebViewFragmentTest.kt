/*
 * Robolectric tests of StoreWebViewActivity and its WebViewJSBridge. openPage launches the screen,
 * requests the URL and extra headers its WebView last loaded from support.server, and scrapes the
 * HTML for the h3 heading and each data-bridge method with its data-json argument. A test can then
 * call the bridge just as a tap on the page would. The tests cover buying the home card's course
 * through the payment sheet and CommonOnlinePayActivity, opening its video and PDF, which courses
 * unlock items for which session, when the bridge hands out the access token, and how openExternal
 * treats intent addresses.
 */
package co.valmera.app.ui.common.videostore.webview

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.payments.PaymentGateway
import com.google.android.exoplayer2.ui.PlayerView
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The store's web page: under Robolectric its scripts don't run, so the test does what a tap on the page does, calling the bridge with the page's own arguments. */
@RunWith(RobolectricTestRunner::class)
class StoreCommonWebViewFragmentTest {

    private lateinit var support: AppTestSupport
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        // The DataManager comes from AppTestSupport, the same one used for signing in and clearing
        // the session.
        dataManager = support.dataManager()
    }

    @After
    fun tearDown() {
        // PaymentGateway.paid is set on the PaymentGateway object rather than on this test
        // instance, so it is reset here before the next test runs.
        PaymentGateway.paid = false
        support.close()
    }

    private fun signIn(mobile: String) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** A store page's screen, its bridge, and what the page the app asked for (with the app's headers) holds: its heading and its items' bridge calls, each a method and its argument. */
    private data class Page(val screen: StoreWebViewActivity, val bridge: WebViewJSBridge, val title: String, val calls: List<Pair<String, String>>)

    private fun openPage(intent: Intent): Page {
        val screen = support.launch<StoreWebViewActivity>(intent)
        val webView = shadowOf(screen.findViewById<WebView>(R.id.webView))
        /**
         * The app's extra headers are copied onto the connection, so the HTML depends on the same
         * session the WebView would send.
         */
        val page = (URL(webView.lastLoadedUrl).openConnection() as HttpURLConnection)
            .apply { webView.lastAdditionalHttpHeaders.forEach { (name, value) -> setRequestProperty(name, value) } }.inputStream.bufferedReader().readText()
        /**
         * &amp; is replaced last so that only one level of escaping is undone; for example,
         * "&amp;lt;" becomes "&lt;" and not "<".
         */
        fun unescape(text: String) = text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        /**
         * Takes the first h3 as the title and fails if there is none. Each argument sits in single
         * quotes and cannot hold a raw apostrophe, which is why &#39; is unescaped.
         */
        return Page(screen, webView.getJavascriptInterface("mobile") as WebViewJSBridge, unescape(Regex("<h3>(.*?)</h3>").find(page)!!.groupValues[1]),
            Regex("data-bridge=\"(\\w+)\" data-json='([^']*)'").findAll(page).map { it.groupValues[1] to unescape(it.groupValues[2]) }.toList())
    }

    /**
     * Builds a SCREEN_STORE_WEB deeplink whose paramOne is the store page URL for the course; the
     * handler must return an intent for it.
     */
    private fun storeLink(courseId: Int) = DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(),
        DeeplinkModel().apply { screen = "SCREEN_STORE_WEB"; paramOne = support.server.baseUrl() + "v1/store/web?courseId=$courseId" })!!

    @Test
    fun aStudentBuysTheHomeCardsCourseFromItsPageThenPlaysItsVideoAndOpensItsPdf() {
        val home = support.logIn("9876543211", StudentHomeActivity::class.java)
        val card = home.binding.stickyCard
        // The sticky card loads asynchronously, so its visibility is polled before the tap.
        support.waitUntil("the course card") { card.cardContainer.visibility == View.VISIBLE }
        // The card suggests a course the student has not bought: its page is that course's, whose items wait for the purchase.
        card.cardContainer.performClick()
        val locked = openPage(support.nextStarted(home, "the course's page"))
        assertEquals("Class 10 Science Crash Course", card.tvCourseTitle.text.toString())
        assertEquals(card.tvCourseTitle.text.toString(), locked.title)
        // Before purchase the page shows the course heading but no item calls into the bridge.
        assertTrue(locked.calls.isEmpty())
        locked.screen.onBackPressedDispatcher.onBackPressed()

        assertEquals("Buy now for 1999", card.btnBuy.text.toString())
        card.btnBuy.performClick()
        // The sheet's view exists only after the fragment has been created, so the wait is on the
        // view and not just on the tag.
        support.waitUntil("the payment methods") { home.supportFragmentManager.findFragmentByTag("PaymentMethodBottomSheet")?.view != null }
        val methods = home.supportFragmentManager.findFragmentByTag("PaymentMethodBottomSheet")!!.requireView().findViewById<LinearLayout>(R.id.ll_shell_choices)
        val offered = (0 until methods.childCount).map { methods.getChildAt(it) as TextView }
        // ₹1,999.00 is more than UPI takes (₹1,000), so UPI is not offered.
        assertEquals(listOf("CARD (RAZORPAY)", "NETBANKING (RAZORPAY)", "INTERNATIONAL_CARD (TAZAPAY)"), offered.map { it.text.toString() })
        offered.first { it.text == "CARD (RAZORPAY)" }.performClick()
        val request = support.nextStarted(home, "the payment screen")
        // The course's store price, in hundredths as the store's own checkout hands it on.
        assertEquals(199900L, request.getLongExtra("PARAM_AMOUNT", 0))
        val pay = support.launch<CommonOnlinePayActivity>(request)
        assertEquals(locked.title, pay.findViewById<TextView>(R.id.tv_online_pay_course).text.toString())
        assertEquals("Amount: ₹1,999.00", pay.findViewById<TextView>(R.id.tv_online_pay_amount).text.toString())
        // The gateway is set to succeed before pay is tapped, and tearDown resets it. The pay
        // screen's result is then forwarded to home, which opens the course page again.
        PaymentGateway.paid = true
        pay.findViewById<View>(R.id.btn_online_pay_now).performClick()
        shadowOf(home).receiveResult(request, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        // Paid, the checkout returns to the course's page, whose items now open.
        val (screen, bridge, title, calls) = openPage(support.nextStarted(home, "the bought course's page"))
        assertEquals(locked.title, title)
        // Once bought, the same page lists exactly two item calls, player first and PDF second,
        // and the bridge is called with those arguments.
        assertEquals(listOf("openPlayer", "openPdf"), calls.map { it.first })

        bridge.openPlayer(calls[0].second)
        val player = support.nextStarted(screen, "the player")
        assertEquals(OnlineExoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("Light and reflection.mp4", (player.getSerializableExtra("PARAM_CONTENT") as ContentBaseModel).name)
        // The default given is true, so only an extra explicitly set to false passes.
        assertFalse(player.getBooleanExtra("PARAM_SAMPLING_ENABLED", true))
        // The player gets the video's playable address from the backend, and plays it.
        val playing = support.launch<OnlineExoPlayerActivity>(player)
        val exo = playing.findViewById<PlayerView>(R.id.player_view).player!!
        support.assertPlays(exo)
        // The player's media item must point at support.server's media endpoint with a token. The
        // duration is 4000 milliseconds.
        assertTrue(exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(support.server.baseUrl() + "v1/player/media?token="))
        assertEquals(4000L, exo.duration)
        playing.onBackPressed()

        bridge.openPdf(calls[1].second)
        val pdf = support.nextStarted(screen, "the PDF viewer")
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        // The viewer gets a local file path, and the file must begin with the PDF header "%PDF".
        assertTrue(File(pdf.getStringExtra("PARAM_DOC_FILE")!!).readText().startsWith("%PDF"))
    }

    @Test
    fun studentOpensOnlyBoughtCoursesAndNoOneSignedOutDoes() {
        signIn("9876543211")
        // Course 502 has not been bought and 501 has, so only 501 lists items; after clearSession,
        // 501 lists none either.
        assertTrue(openPage(storeLink(502)).calls.isEmpty())
        assertEquals(listOf("openPlayer", "openPdf"), openPage(storeLink(501)).calls.map { it.first })
        dataManager.clearSession()
        assertTrue(openPage(storeLink(501)).calls.isEmpty())
    }

    @Test
    fun theStoresPageIsGivenTheSessionsTokenButASiteItsLinkLeadsToIsNot() {
        signIn("9876543211")
        val (screen, bridge) = openPage(storeLink(501))
        val webView = screen.findViewById<WebView>(R.id.webView)
        // On the store's own page the bridge returns the session's auth token.
        assertEquals(dataManager.authToken, bridge.getAccessToken())

        // the web view starts the page that a link of the store's page leads to, then goes back
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://example.org/", null)
        assertNull(bridge.getAccessToken())
        shadowOf(webView).webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        assertEquals(dataManager.authToken, bridge.getAccessToken())
    }

    @Test
    fun anInternationalOrgsPageOpensAnIntentAddressInABrowserAndAMalformedOneNowhere() {
        signIn("9876543211")
        // The organization is marked international with the value 1 and saved before the page
        // opens, so the bridge reads the updated details.
        dataManager.saveOrganizationDetails(dataManager.organizationDetails!!.apply { isInternational = 1 })
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        val browser = ComponentName("com.example.browser", "Browser")
        // Registers a browser activity that handles https VIEW with the DEFAULT and BROWSABLE
        // categories, so the intent parsed from the address has somewhere to resolve.
        shadowOf(packageManager).addActivityIfNotPresent(browser)
        shadowOf(packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
        val (screen, bridge) = openPage(storeLink(501))

        // The intent URI is expected to become an https VIEW of example.test/page, seen once the
        // looper has run.
        bridge.openExternal("intent://example.test/page#Intent;scheme=https;end")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.parse("https://example.test/page"), shadowOf(screen).nextStartedActivity.data)

        // an address that misses its end
        bridge.openExternal("intent://example.test/page#Intent;scheme=https")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }
}
