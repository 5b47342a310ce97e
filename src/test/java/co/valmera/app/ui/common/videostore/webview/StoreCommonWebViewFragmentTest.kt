package co.valmera.app.ui.common.videostore.webview

import android.content.Intent
import android.view.View
import android.webkit.WebView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.DeepLinkHandler
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        dataManager = support.dataManager()
    }

    @After
    fun tearDown() = support.close()

    private fun signIn(mobile: String) {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The page's bridge calls, as the page the app asked for (with the app's headers) holds them: each item's method and its argument. */
    private fun bridgeCalls(url: String, headers: Map<String, String>): List<Pair<String, String>> {
        val page = (URL(url).openConnection() as HttpURLConnection).apply { headers.forEach { (name, value) -> setRequestProperty(name, value) } }
        return Regex("data-bridge=\"(\\w+)\" data-json='([^']*)'").findAll(page.inputStream.bufferedReader().readText()).map {
            it.groupValues[1] to it.groupValues[2].replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        }.toList()
    }

    /** The store page's screen an intent opens, the page's bridge and the calls its items make. */
    private fun openPage(intent: Intent): Triple<StoreWebViewActivity, WebViewJSBridge, List<Pair<String, String>>> {
        val screen = support.launch<StoreWebViewActivity>(intent)
        val webView = shadowOf(screen.findViewById<WebView>(R.id.webView))
        return Triple(screen, webView.getJavascriptInterface("mobile") as WebViewJSBridge, bridgeCalls(webView.lastLoadedUrl, webView.lastAdditionalHttpHeaders))
    }

    private fun storeLink(courseId: Int) = DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(),
        DeeplinkModel().apply { screen = "SCREEN_STORE_WEB"; paramOne = support.server.baseUrl() + "v1/store/web?courseId=$courseId" })!!

    @Test
    fun aStudentOpensACoursesPageFromTheHomeCardPlaysItsVideoAndOpensItsPdf() {
        val home = support.logIn("9876543211", StudentHomeActivity::class.java)
        val card = home.findViewById<View>(R.id.card_container)
        support.waitUntil("the course card") { card.visibility == View.VISIBLE }
        card.performClick()
        val (screen, bridge, calls) = openPage(support.nextStarted(home, "the course's page"))
        assertEquals(listOf("openPlayer", "openPdf"), calls.map { it.first })

        bridge.openPlayer(calls[0].second)
        val player = support.nextStarted(screen, "the player")
        assertEquals(OnlineExoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("Quadratic equations.mp4", (player.getSerializableExtra("PARAM_CONTENT") as ContentBaseModel).name)
        assertFalse(player.getBooleanExtra("PARAM_SAMPLING_ENABLED", true))
        // The player gets the video's playable address from the backend, and plays it.
        val playing = support.launch<OnlineExoPlayerActivity>(player)
        val exo = playing.findViewById<PlayerView>(R.id.player_view).player!!
        support.assertPlays(exo)
        assertTrue(exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(support.server.baseUrl() + "v1/player/media?token="))
        assertEquals(4000L, exo.duration)
        playing.onBackPressed()

        bridge.openPdf(calls[1].second)
        val pdf = support.nextStarted(screen, "the PDF viewer")
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        assertTrue(File(pdf.getStringExtra("PARAM_DOC_FILE")!!).readText().startsWith("%PDF"))
    }

    @Test
    fun studentOpensOnlyBoughtCoursesAndNoOneSignedOutDoes() {
        signIn("9876543211")
        assertTrue(openPage(storeLink(502)).third.isEmpty())
        assertEquals(listOf("openPlayer", "openPdf"), openPage(storeLink(501)).third.map { it.first })
        dataManager.clearSession()
        assertTrue(openPage(storeLink(501)).third.isEmpty())
    }
}
