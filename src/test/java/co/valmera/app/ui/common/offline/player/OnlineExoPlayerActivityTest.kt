/*
 * Tests the online video player screen under Robolectric against the test backend that
 * AppTestSupport runs. Each test signs in through OfflineTestSupport, builds an intent with
 * createSamplingIntent from a lesson model, launches OnlineExoPlayerActivity and checks what the
 * ExoPlayer behind its PlayerView was given. The four cases are a hosted video whose address is
 * fetched and whose progress is saved on back, a direct stream address used as it is, a video key
 * the backend does not know, and a screen destroyed before its address arrives. Every test gets a
 * fresh AppTestSupport, which is closed after it.
 */
package co.valmera.app.ui.common.offline.player

import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.OfflineTestSupport
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnlineExoPlayerActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var offline: OfflineTestSupport

    @Before
    fun setUp() {
        // OfflineTestSupport is built on the support object, so the support must exist first, and
        // signIn must run before any test calls the backend.
        support = AppTestSupport()
        offline = OfflineTestSupport(support)
        offline.signIn()
    }

    @After
    fun tearDown() = support.close()

    /** A course video hosted by the backend, as the course's content lists it. */
    private fun lesson(key: String) = ContentBaseModel().apply {
        // Content id 701 is the id the tests later read progress back for. lastSeek 2000 is the
        // saved position that the first test expects playback to move past.
        id = 701
        courseId = 41
        name = "Algebra: linear equations"
        type = "1"
        url = key
        // host 1 makes the screen treat url as a key to resolve at the backend. The second test
        // sets host to 0 so that url is played directly.
        host = 1
        lastSeek = 2000
        videoMaxDuration = 600_000
        videoDurationAvailable = 600_000
    }

    @Test
    fun playsTheFetchedUrlAndReportsProgress() {
        // As the course's content page starts it: not a free preview.
        val intent = OnlineExoPlayerActivity.createSamplingIntent(offline.app, lesson("course-41/algebra-1"), 1, false, 0L)
        val screen = support.launch<OnlineExoPlayerActivity>(intent)
        // Checks with a bitwise and that FLAG_SECURE is among the window's flags.
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // The PlayerView already has a player right after launch, and the tests rely on that.
        val player = screen.findViewById<PlayerView>(R.id.player_view).player!!
        support.assertPlays(player)
        // A hosted key is turned into a media address on the test server that carries a token
        // query. Only the prefix is compared, because the token changes.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(support.server.baseUrl() + "v1/player/media?token="))
        assertEquals("Algebra: linear equations", screen.findViewById<TextView>(R.id.tv_video_title).text.toString())

        // Going back finishes the screen. The wait below then polls until the stored lastSeek is
        // past 2000, which shows that the position was saved from where playback stood.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        // It played on from where the student had stopped.
        support.waitUntil("the progress at the backend") { offline.progress(701).get("lastSeek").asLong > 2000L }
    }

    @Test
    fun aStreamAddressGivenDirectlyPlaysAtOnce() {
        // Fetches the stream address itself through PlayerApi.videoUrl, with the bearer token,
        // content id "701" and the key, and reads data.url from the response.
        val address = offline.dataManager.api(PlayerApi::class.java).videoUrl(offline.dataManager.bearer(), "701", "course-41/algebra-1")
            .subscribeOn(Schedulers.io()).blockingGet().getAsJsonObject("data").get("url").asString
        val stream = lesson(address).apply { host = 0 }
        val screen = support.launch<OnlineExoPlayerActivity>(OnlineExoPlayerActivity.createSamplingIntent(offline.app, stream, 1, false, 0L))

        val player = screen.findViewById<PlayerView>(R.id.player_view).player!!
        // With host 0 the address is compared whole: nothing is added to it.
        assertEquals(address, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        screen.onBackPressed()
    }

    @Test
    fun aVideoTheBackendDoesNotKnowClosesThePlayer() {
        val intent = OnlineExoPlayerActivity.createSamplingIntent(offline.app, lesson("course-41/no-such-video"), 1, false, 0L)
        val screen = support.launch<OnlineExoPlayerActivity>(intent)
        // An unknown key makes the screen finish by itself, so the test waits for that.
        support.waitUntil("the player closed") { screen.isFinishing }
        assertEquals(screen.getString(R.string.error_please_try_again), ShadowToast.getTextOfLatestToast())
        // A saved position of 0 shows that no progress was stored for the failed video.
        assertEquals(0L, offline.progress(701).get("lastSeek").asLong)
    }

    @Test
    fun aPlayerClosedBeforeItsVideoAddressComesLoadsNothing() {
        val intent = OnlineExoPlayerActivity.createSamplingIntent(offline.app, lesson("course-41/algebra-1"), 1, false, 0L)
        // The student leaves as soon as the player opens, while it still asks the backend for the address.
        val screen = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, intent).create()
        // The player is taken before destroy, while the view still exists.
        val player = screen.get().findViewById<PlayerView>(R.id.player_view).player!!
        // Only create has run, so the address request is still pending when the screen is
        // destroyed.
        screen.destroy()

        // The address comes while the screen is gone: nothing is loaded for it.
        val end = System.currentTimeMillis() + 3000
        // Idles the main looper every 20 ms for about three seconds, so that a late response
        // posted to the main thread gets its chance to run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNull(player.currentMediaItem)
    }
}
