package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.view.View
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveSessionActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    @After
    fun tearDown() = support.close()

    private fun signIn(phone: String) {
        dataManager.requestOtp(phone, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(phone, false, support.server.lastOtpFor(phone)).subscribeOn(Schedulers.io()).blockingGet()
    }

    private fun tutorGoesLive(title: String): LiveSessionActivity {
        signIn(TUTOR)
        dataManager.setNewLiveStackFlag(1)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val link = DeeplinkModel().apply {
            screen = "SCREEN_GO_LIVE"
            paramOne = "501"
            paramTwo = "Class 10 Maths Complete Course"
        }
        val form = support.launch<AgoraLiveClassesActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
        support.waitUntil("the course's seats") { form.findViewById<TextView>(R.id.tvStudentCount).text.contains("40") }
        form.findViewById<TextView>(R.id.etTitle).text = title
        form.findViewById<View>(R.id.btnGoLive).performClick()
        val previewController = Robolectric.buildActivity(SessionPreviewActivity::class.java, support.nextStarted(form, "the preview")).setup()
        val preview = previewController.get()
        preview.findViewById<View>(R.id.btnStart).performClick()
        val next = support.nextStarted(preview, "the live room")
        // The preview's mic meter stops as the preview goes.
        previewController.pause().stop().destroy()
        return support.launch(next)
    }

    @Test
    fun tutorJoinsTheRoom() {
        val room = tutorGoesLive("Algebra doubts")
        support.waitUntil("the room joined") { SessionHolder.getHmsSdk()?.getRoom() != null }
        assertNotNull(room)
    }

    private companion object {
        const val TUTOR = "9876543210"
        const val STUDENT = "9876543211"
    }
}
