/*
 * Tests the grow video player against the test server for the tutor's own videos and for a
 * template from the home screen. The grow helper shares this test's AppTestSupport. It signs in by
 * API and reads the tutor's videos through the app's API client, so each test can compare the
 * server's list before and after a delete, a share or a new video. Screens are launched from their
 * intents and followed through the intents they start.
 */
package co.valmera.app.ui.tutor.grow

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.app.ui.tutor.grow.videos.MyVideosActivity
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.AudioFileHelper
import org.junit.After
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrowVideoPlayActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var grow: GrowTestSupport
    /**
     * A getter, so each use reads the application of the current Robolectric test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        support = AppTestSupport()
        grow = GrowTestSupport(support)
    }

    @After
    fun tearDown() = support.close()

    @Test
    fun deletesOneOfMyVideosFromThePlayer() {
        grow.signIn()
        // `first` fails the test if the server lists no video with that id.
        val video = grow.myVideos().first { it.videoId == "v105" }
        val intent = GrowVideoPlayActivity.createIntent(app, MyVideoTemplateModel.of(video), "SOURCE_SCREEN_MY_VIDEOS")
        val screen = support.launch<GrowVideoPlayActivity>(intent)
        // Opened from my videos, the options row is shown and the edit button hidden.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.options_layout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.edit_button).visibility)

        screen.findViewById<View>(R.id.delete).performClick()
        // The delete is carried out only after the confirm button is clicked.
        grow.confirmDialog()

        val next = support.nextStarted(screen, "my videos after the delete")
        assertEquals(MyVideosActivity::class.java.name, next.component!!.className)
        // The clear-top flag returns to the existing my-videos screen instead of stacking another
        // one.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The server's list is read again, page by page, so this checks the deletion there, not on
        // screen.
        assertFalse(grow.myVideos().any { it.videoId == "v105" })
        assertEquals(11, grow.myVideos().size)
    }

    @Test
    fun downloadsOneOfMyVideosFromTheStandInAndSharesIt() {
        grow.signIn()
        // Granted before the share, since the share first downloads the file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val video = grow.myVideos().first { it.videoId == "v105" }
        // The video's URL points at the test server, so the download reads the server's file.
        assertEquals(support.server.baseUrl() + "grow/v105.mp4", video.videoUrl)
        val screen = support.launch<GrowVideoPlayActivity>(
            GrowVideoPlayActivity.createIntent(app, MyVideoTemplateModel.of(video), "SOURCE_SCREEN_MY_VIDEOS"))

        screen.findViewById<View>(R.id.share).performClick()
        // The share goes to another app, once the file is downloaded.
        var shared: Intent? = null
        // Polled, since the share intent is started only after the download finishes.
        support.waitUntil("the share after the download") { shared = shadowOf(screen).nextStartedActivity; shared != null }
        assertEquals(Intent.ACTION_SEND, shared!!.action)
        assertEquals("Meet Asha", shared!!.getStringExtra(Intent.EXTRA_TEXT))
        // The downloaded file, looked up by that name, must match the server's seed video byte for
        // byte.
        assertArrayEquals(support.server.javaClass.getResourceAsStream("/backend-seed-video.ts")!!.readBytes(),
            AudioFileHelper.getDownloadedFile(app, "Meet your tutor")!!.readBytes())
    }

    @Test
    fun editsATemplateFromTheHomeIntoANewVideo() {
        val home = support.logIn(GrowTestSupport.TUTOR, HomeActivity::class.java)
        support.tapRow(home, R.id.rv_home_tab_list, "Why learn with us")
        val intent = support.nextStarted(home, "the video template")
        assertEquals(GrowVideoPlayActivity::class.java.name, intent.component!!.className)
        val screen = support.launch<GrowVideoPlayActivity>(intent)
        // The template's preview plays.
        support.assertPlays(screen.findViewById<PlayerView>(R.id.player_view).player!!)
        // Unlike from my videos, a template from the home shows the edit button.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.edit_button).visibility)

        screen.findViewById<View>(R.id.edit_button).performClick()
        val formIntent = support.nextStarted(screen, "the template's form")
        assertEquals(VideoEditFormActivity::class.java.name, formIntent.component!!.className)

        val form = support.launch<VideoEditFormActivity>(formIntent)
        val fields = form.findViewById<LinearLayout>(R.id.ll_fields)
        // Each child of the fields layout is cast to EditText; any other child fails the test.
        val inputs = (0 until fields.childCount).map { fields.getChildAt(it) as EditText }
        assertEquals(listOf("orgName", "phone", "tagline"), inputs.map { it.tag })
        // The backend prefills the tutor's phone number.
        assertEquals(GrowTestSupport.TUTOR, inputs[1].text.toString())

        // A required field left empty is refused on the form.
        inputs[0].setText("")
        form.findViewById<View>(R.id.btn_make_video).performClick()
        assertNotNull(inputs[0].error)
        // The refusal starts no activity, so the form stays with its error.
        assertTrue(shadowOf(form).nextStartedActivity == null)

        inputs[0].setText("Asha's Classes")
        form.findViewById<View>(R.id.btn_make_video).performClick()
        val next = support.nextStarted(form, "my videos with the new video")
        assertEquals(MyVideosActivity::class.java.name, next.component!!.className)
        // After the form is sent, the server's list is read again to check the new video's effect
        // on it.
        assertEquals(13, grow.myVideos().size)
        assertEquals("Admissions open", grow.myVideos().first().videoTitle)
    }
}
