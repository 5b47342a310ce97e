package co.valmera.app.ui.tutor.grow

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity
import co.valmera.app.ui.tutor.grow.videos.MyVideosActivity
import co.valmera.app.ui.tutor.grow.videos.VideoEditFormActivity
import org.junit.After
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
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        support = AppTestSupport()
        grow = GrowTestSupport(support)
        grow.signIn()
    }

    @After
    fun tearDown() = support.close()

    @Test
    fun deletesOneOfMyVideosFromThePlayer() {
        val video = grow.myVideos().first { it.videoId == "v105" }
        val intent = GrowVideoPlayActivity.createIntent(app, MyVideoTemplateModel.of(video), "SOURCE_SCREEN_MY_VIDEOS")
        val screen = support.launch<GrowVideoPlayActivity>(intent)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.options_layout).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.edit_button).visibility)

        screen.findViewById<View>(R.id.delete).performClick()
        grow.confirmDialog()

        val next = support.nextStarted(screen, "my videos after the delete")
        assertEquals(MyVideosActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertFalse(grow.myVideos().any { it.videoId == "v105" })
        assertEquals(11, grow.myVideos().size)
    }

    @Test
    fun editsATemplateIntoANewVideo() {
        val template = VideoTemplate().apply {
            templateId = 501
            title = "Admissions open"
            previewURL = "http://127.0.0.1/grow/t501.mp4"
            templateFormScreen = "defaultScreen"
        }
        val intent = Intent(app, GrowVideoPlayActivity::class.java)
            .putExtra("PARAM_SOURCE_SCREEN", "SOURCE_SCREEN_TEMPLATE")
            .putExtra("PARAM_VIDEO_TEMPLATE_DATA", template)
        val screen = support.launch<GrowVideoPlayActivity>(intent)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.edit_button).visibility)

        screen.findViewById<View>(R.id.edit_button).performClick()
        val formIntent = support.nextStarted(screen, "the template's form")
        assertEquals(VideoEditFormActivity::class.java.name, formIntent.component!!.className)

        val form = support.launch<VideoEditFormActivity>(formIntent)
        val fields = form.findViewById<LinearLayout>(R.id.ll_fields)
        val inputs = (0 until fields.childCount).map { fields.getChildAt(it) as EditText }
        assertEquals(listOf("orgName", "phone", "tagline"), inputs.map { it.tag })
        // The backend prefills the tutor's phone number.
        assertEquals(GrowTestSupport.TUTOR, inputs[1].text.toString())

        // A required field left empty is refused on the form.
        inputs[0].setText("")
        form.findViewById<View>(R.id.btn_make_video).performClick()
        assertNotNull(inputs[0].error)
        assertTrue(shadowOf(form).nextStartedActivity == null)

        inputs[0].setText("Asha's Classes")
        form.findViewById<View>(R.id.btn_make_video).performClick()
        val next = support.nextStarted(form, "my videos with the new video")
        assertEquals(MyVideosActivity::class.java.name, next.component!!.className)
        assertEquals(13, grow.myVideos().size)
        assertEquals("Admissions open", grow.myVideos().first().videoTitle)
    }
}
