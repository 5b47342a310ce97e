package co.valmera.app.ui.common.videostore.webview

import android.webkit.WebView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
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

    private fun pageUrl(courseId: Int) = support.server.baseUrl() + "v1/store/web?courseId=$courseId&token=" + dataManager.authToken

    /** The page's bridge calls: each item's method and its argument, as the page holds them. */
    private fun bridgeCalls(url: String): List<Pair<String, String>> =
        Regex("data-bridge=\"(\\w+)\" data-json='([^']*)'").findAll(URL(url).readText()).map {
            it.groupValues[1] to it.groupValues[2].replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        }.toList()

    /** The screen a store link opens, with its page's bridge. */
    private fun openPage(url: String): Pair<StoreWebViewActivity, WebViewJSBridge> {
        val link = DeeplinkModel().apply { screen = "SCREEN_STORE_WEB"; paramOne = url }
        val screen = support.launch<StoreWebViewActivity>(DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), link)!!)
        val webView = screen.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        return screen to shadowOf(webView).getJavascriptInterface("mobile") as WebViewJSBridge
    }

    @Test
    fun pageOpensVideoInPlayerAndPdfInViewer() {
        signIn("9876543211")
        val url = pageUrl(501)
        val calls = bridgeCalls(url)
        assertEquals(listOf("openPlayer", "openPdf"), calls.map { it.first })
        val (screen, bridge) = openPage(url)

        bridge.openPlayer(calls[0].second)
        val player = support.nextStarted(screen, "the player")
        assertEquals(OnlineExoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("Quadratic equations.mp4", (player.getSerializableExtra("PARAM_CONTENT") as ContentBaseModel).name)
        assertFalse(player.getBooleanExtra("PARAM_SAMPLING_ENABLED", true))
        // The player gets the video's playable address from the backend.
        val playing = support.launch<OnlineExoPlayerActivity>(player)
        val exo = playing.findViewById<PlayerView>(R.id.player_view).player!!
        support.waitUntil("the video's address in the player") { exo.currentMediaItem != null }
        assertTrue(exo.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(support.server.baseUrl() + "v1/player/media?token="))
        playing.onBackPressed()

        bridge.openPdf(calls[1].second)
        val pdf = support.nextStarted(screen, "the PDF viewer")
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        assertTrue(File(pdf.getStringExtra("PARAM_DOC_FILE")!!).readText().startsWith("%PDF"))
    }

    @Test
    fun studentOpensOnlyBoughtCourses() {
        signIn("9876543211")
        assertTrue(bridgeCalls(pageUrl(502)).isEmpty())
        assertTrue(URL(pageUrl(502)).readText().contains("buy the course to open"))
        assertEquals(listOf("openPlayer", "openPdf"), bridgeCalls(pageUrl(501)).map { it.first })
    }
}
