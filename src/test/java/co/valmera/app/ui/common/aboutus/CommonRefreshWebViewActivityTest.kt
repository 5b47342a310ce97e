/*
 * Robolectric tests that open CommonRefreshWebViewActivity with a student signed in and check how
 * it treats its link, its page and the page's bridge. Each test signs in, opens the screen through
 * a link carrying the page address Base64-encoded, and then works on the web view through
 * Robolectric shadows. The tests read the last loaded URL, call the JavaScript interface
 * registered as "mobile", drive the chrome client's full-screen video callbacks, and start a
 * download through the download listener. The fetch helper then loads a URL over HTTP to see what
 * the backend answers.
 */
package co.valmera.app.ui.common.aboutus

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebChromeClient
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.web.CustomWebChromeClient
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
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** One of the org's web pages, opened from a link, with the page's bridge to the app. */
@RunWith(RobolectricTestRunner::class)
class CommonRefreshWebViewActivityTest {

    /**
     * Made anew in each setUp and closed in tearDown, so every test starts from its own server and
     * session.
     */
    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        val dataManager = support.dataManager()
        // The request must come first, because lastOtpFor reads the code that this request issued.
        // blockingGet on the io scheduler makes the sign-in finish before the test begins.
        dataManager.requestOtp(STUDENT, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(STUDENT, false, support.server.lastOtpFor(STUDENT)).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /**
     * The {hash} placeholder is left in the address as it stands; the first test shows the screen
     * replacing it before it loads the page.
     */
    private fun pageUrl(name: String) = support.server.baseUrl() + "web/page?name=$name&hash={hash}"

    /** The page's link as the app's links carry it: the address Base64 encoded in the third path segment. */
    private fun openLink(name: String, url: String = pageUrl(name)): CommonRefreshWebViewActivity {
        // URL_SAFE avoids '+' and '/', and NO_WRAP avoids line breaks, so the encoded address
        // stays one path segment.
        val encoded = Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/open/web/$encoded"))
            .setClassName(RuntimeEnvironment.getApplication(), CommonRefreshWebViewActivity::class.java.name)
        return support.launch(link)
    }

    private fun webView(screen: Activity) = screen.findViewById<VideoEnabledWebView>(R.id.webView)

    /**
     * Returns the content type and the body. For status 400 and up the body is read from
     * errorStream, because HttpURLConnection's inputStream throws on error codes.
     */
    private fun fetch(url: String): Pair<String?, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.contentType to stream.bufferedReader().readText()
    }

    /**
     * The page's script reaches the app through this object; the tests call its methods directly,
     * as the page would.
     */
    private fun bridge(screen: Activity) = shadowOf(webView(screen)).getJavascriptInterface("mobile") as CommonRefreshWebViewActivity.JsBridge

    @Test
    fun thePageOfALinkLoadsFromTheBackendForTheSignedInUser() {
        val screen = openLink("about")

        // Builds the SHA-256 of the session token as lowercase hex, two characters a byte, so 32
        // bytes give a 64-character string.
        val hash = MessageDigest.getInstance("SHA-256").digest(support.dataManager().authToken.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val loaded = shadowOf(webView(screen)).lastLoadedUrl
        // The loaded address equals the link's address with {hash} replaced by that digest.
        assertEquals(support.server.baseUrl() + "web/page?name=about&hash=$hash", loaded)
        val (type, page) = fetch(loaded)
        assertEquals("text/html; charset=utf-8", type)
        assertTrue(page.contains("<h1>About us</h1>"))
        assertTrue(page.contains("Welcome, Ravi Student"))
        assertEquals("Valmera", screen.supportActionBar!!.title)
    }

    @Test
    fun aPageThatIsNotThereAnswersNotFound() {
        val screen = openLink("careers")

        val (_, page) = fetch(shadowOf(webView(screen)).lastLoadedUrl)
        assertTrue(page.contains("Page not found"))
    }

    @Test
    fun aLinkToAnotherSitesPageDoesNotOpenIt() {
        val screen = openLink("about", "https://example.org/web/page?name=about&hash={hash}")

        // Only checks that the foreign host is not what loaded; what loads instead is not
        // asserted.
        assertFalse(shadowOf(webView(screen)).lastLoadedUrl.startsWith("https://example.org/"))
    }

    @Test
    fun withoutAnAddressTheScreenCloses() {
        // An intent with no data, so the screen has no address to show.
        val screen = support.launch<CommonRefreshWebViewActivity>(
            Intent(RuntimeEnvironment.getApplication(), CommonRefreshWebViewActivity::class.java)
        )

        assertTrue(screen.isFinishing)
        assertEquals("Could not show the details", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theBridgeOpensTheLinkTheScreenNames() {
        val screen = openLink("about")

        bridge(screen).onDeeplinkExecuted("SCREEN_NOTIFICATIONS")

        val opened = support.nextStarted(screen, "the notifications")
        assertEquals(NotificationPanelActivity::class.java.name, opened.component!!.className)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aPageOfAnotherSiteThatThePageLinksToIsNotAnsweredByTheBridge() {
        val screen = openLink("about")
        val webView = webView(screen)
        // Runs the web view client's callbacks for the first page, so the navigation below comes
        // after a finished load.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()

        // the page's link, which the screen follows in its web view
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://example.org/")
        // Lets work posted by the navigation run before the bridge is called.
        shadowOf(Looper.getMainLooper()).idle()
        bridge(screen).onDeeplinkExecuted("SCREEN_NOTIFICATIONS")
        bridge(screen).setTestState("QUIT")

        // Neither call had any effect: nothing was started and the screen stays open.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theBridgeClosesThePageWhenTheTestIsQuit() {
        val screen = openLink("about")

        // "STARTED" leaves the screen open; only "QUIT" below finishes it, with RESULT_OK.
        bridge(screen).setTestState("STARTED")
        assertFalse(screen.isFinishing)
        bridge(screen).setTestState("QUIT")

        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun theBridgeReportsAPaidInstallment() {
        val screen = openLink("fees")

        bridge(screen).setTestState("INSTALLMENT_PAYMENT_SUCCESS")

        assertTrue(screen.isFinishing)
        // The state string comes back to the caller in the result intent's "WEB_VIEW_CALLBACK"
        // extra.
        assertEquals("INSTALLMENT_PAYMENT_SUCCESS", shadowOf(screen).resultIntent.getStringExtra("WEB_VIEW_CALLBACK"))
    }

    @Test
    fun aVideoPlaysFullScreenUntilBack() {
        val screen = openLink("about")
        val chrome = shadowOf(webView(screen)).webChromeClient as CustomWebChromeClient
        var hidden = false

        // A plain View stands for the video, and the callback records whether the screen hid it.
        chrome.onShowCustomView(View(screen), object : WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() {
                hidden = true
            }
        })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.video_view).visibility)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.non_video_view).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)

        // While the video is shown, back undoes full screen and restores the orientation instead
        // of closing the screen.
        screen.onBackPressed()
        assertTrue(hidden)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.video_view).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.non_video_view).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, screen.requestedOrientation)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aFileThePageLinksToIsDownloaded() {
        val screen = openLink("fees")
        val fileUrl = support.server.baseUrl() + "web/page?name=fees"

        // The arguments are the address, user agent, content disposition, MIME type and length.
        shadowOf(webView(screen)).downloadListener.onDownloadStart(fileUrl, "test", "attachment; filename=fee-policy.html", "text/html", 120)
        val id = webView(screen).lastDownloadId
        val manager = screen.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(manager).getRequest(id)
        assertEquals(Uri.parse(fileUrl), shadowOf(request).uri)

        // The status is set before the broadcast, so the screen's receiver finds the download
        // successful when it looks it up.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        screen.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the receiver on the main looper so that its toast is shown.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Downloaded successfully", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        const val STUDENT = "9876543211"
    }
}
