/*
 * Tests ExoPlayerActivity on a video that OfflineTestSupport registers as downloaded, with a
 * student signed in before each test. The first two tests check the secure window, the media item,
 * the title and playback. They also check that leaving with back starts SubscriberUpdateService
 * exactly once with PARAM_TYPE 2, and that running this service raises lastSeek at the backend.
 * The last two tests add an installed package named in the blocked_packages preferences, or a
 * second display, and check that playback is held or that no player exists.
 */
package co.valmera.app.ui.common.offline.player

import android.content.pm.PackageInfo
import android.view.WindowManager
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.jwplayer.updatesubscriberservice.SubscriberUpdateService
import co.valmera.app.ui.common.offline.OfflineTestSupport
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class ExoPlayerActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var offline: OfflineTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        offline = OfflineTestSupport(support)
        // Signed in here, so the report service and offline.progress, which sends the bearer, act
        // for a user.
        offline.signIn()
    }

    @After
    fun tearDown() = support.close()

    @Test
    fun playsADownloadedVideoAndReportsWhatWasWatched() {
        // lastSeek is set only on the object passed in the intent, after it was saved, so a
        // backend value above 300 shows that watched time was reported.
        val video = offline.addVideo("video-1", "Algebra: linear equations", 701).apply { lastSeek = 300 }
        // As the downloads list starts it (no content type: a downloaded course video).
        val screen = support.launch<ExoPlayerActivity>(ExoPlayerActivity.createIntent(offline.app, video, null, 0))

        // FLAG_SECURE is tested as a bit in the window's flags.
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val player = screen.findViewById<PlayerView>(R.id.player_view).player!!
        assertEquals(video.url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("Algebra: linear equations", screen.findViewById<TextView>(R.id.tv_video_title).text.toString())
        support.assertPlays(player)

        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        // nextStartedService returns the earliest service intent not yet consumed, here the one
        // that back started.
        val report = shadowOf(offline.app).nextStartedService
        assertEquals(SubscriberUpdateService::class.java.name, report.component!!.className)
        assertEquals(2, report.getIntExtra("PARAM_TYPE", 0))
        // Robolectric does not run started services on its own, so the report is created and given
        // one start command (flags 0, startId 1) by hand.
        Robolectric.buildService(SubscriberUpdateService::class.java, report).create().startCommand(0, 1)
        support.waitUntil("the watched time at the backend") { offline.progress(701).get("lastSeek").asLong > 300L }
    }

    @Test
    fun leavingWithBackReportsWhatWasWatchedOnce() {
        val video = offline.addVideo("video-1", "Algebra: linear equations", 701)
        // buildActivity with setup() keeps the controller, so the rest of the lifecycle can be
        // driven after back.
        val screen = Robolectric.buildActivity(ExoPlayerActivity::class.java, ExoPlayerActivity.createIntent(offline.app, video, null, 0)).setup()
        support.assertPlays(screen.get().findViewById<PlayerView>(R.id.player_view).player!!)

        screen.get().onBackPressed()
        // Pausing, stopping and destroying after back must not start a second report.
        screen.pause().stop().destroy()
        // The sequence reads started services until none is left, so any extra report would appear
        // in the list.
        val reports = generateSequence { shadowOf(offline.app).nextStartedService }
            .filter { it.component?.className == SubscriberUpdateService::class.java.name }.toList()
        assertEquals(listOf(2), reports.map { it.getIntExtra("PARAM_TYPE", 0) })
    }

    @Test
    fun aBlockedScreenRecorderOnTheDeviceStopsPlayback() {
        // The blocked list is a JSON array of package names kept in shared preferences; installing
        // a package of that name below makes the device match it.
        offline.app.getSharedPreferences("blocked_packages", 0).edit().putString("packages", "[\"com.example.recorder\"]").commit()
        shadowOf(offline.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.recorder" })
        val video = offline.addVideo("video-1", "Algebra: linear equations", 701)
        val screen = support.launch<ExoPlayerActivity>(ExoPlayerActivity.createIntent(offline.app, video, null, 0))

        // The warning shows asynchronously, hence the wait.
        support.waitUntil("the warning") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(warning.message.toString().endsWith("com.example.recorder"))
        // A player still exists but must not be set to play.
        assertFalse(screen.findViewById<PlayerView>(R.id.player_view).player!!.playWhenReady)
    }

    @Test
    fun nothingPlaysWhileAnotherDisplayShowsTheScreen() {
        // A second display is added before launch, so the activity sees it when it starts.
        ShadowDisplayManager.addDisplay("w320dp-h480dp")
        val video = offline.addVideo("video-1", "Algebra: linear equations", 701)
        val screen = support.launch<ExoPlayerActivity>(ExoPlayerActivity.createIntent(offline.app, video, null, 0))

        assertTrue(screen.supportFragmentManager.findFragmentByTag("screen_restriction") != null)
        // Under the screen_restriction fragment, no player is created at all.
        assertTrue(screen.findViewById<PlayerView>(R.id.player_view).player == null)
    }
}
