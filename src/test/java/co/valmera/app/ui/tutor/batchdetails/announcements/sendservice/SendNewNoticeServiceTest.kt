/*
 * Checks that announcements a tutor writes reach the backend through SendNewNoticeService, and
 * that the service reports the outcome in a notification. The compose screen only starts the
 * service. Each test therefore runs the service itself through Robolectric, with either the intent
 * the screen started or one built from a SendNoticeTask bundle. It then polls NoticesApi for the
 * batch's stored notices and the notification manager's shadow for big-text notifications. Sign-in
 * is by OTP through the data manager, and signing in another number changes whose bearer the later
 * reads carry.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.sendservice

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.tutor.batch.notices.send.NoticesApi
import co.valmera.app.ui.tutor.batch.notices.send.SendNoticeTask
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.SendNoticeActivity
import io.reactivex.schedulers.Schedulers
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SendNewNoticeServiceTest {

    private lateinit var support: AppTestSupport

    @Before
    fun signInAsTutor() {
        support = AppTestSupport()
        // signIn can be called again within a test to read as another user.
        signIn("9876543210")
    }

    private fun signIn(mobile: String) {
        val dataManager = support.dataManager()
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        // Verification uses the code the test server last issued for this number, so the request
        // must come first.
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /**
     * Returns the array under "notices" in the response's data object; data!! fails the test if it
     * is missing.
     */
    private fun notices(batchCode: String) = support.dataManager().api(NoticesApi::class.java)
        .notices(support.dataManager().bearer(), batchCode).subscribeOn(Schedulers.io()).blockingGet().data!!.getAsJsonArray("notices")

    private fun notificationTexts(): List<String> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every posted notification is read, so a test can look for one text among several.
        return shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString() }
    }

    /** Runs the service for a start request, as the system would. */
    private fun run(intent: Intent) {
        // create() runs onCreate, and startCommand(0, 1) calls onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(SendNewNoticeService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun aTutorAnnouncesToABatchAndIsToldItWasSent() {
        val details = support.launch<BatchDetailsActivity>(
            Intent(RuntimeEnvironment.getApplication(), BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", "math10")
        )
        // option_send_notice on the batch details menu opens the compose form.
        details.onOptionsItemSelected(RoboMenuItem(R.id.option_send_notice))
        val compose = support.launch<SendNoticeActivity>(support.nextStarted(details, "the announcement form"))
        compose.findViewById<android.view.View>(R.id.b_send_notice).performClick()
        // An empty announcement is refused with a toast, and nothing is sent.
        assertEquals("Write something to announce", ShadowToast.getTextOfLatestToast())

        compose.findViewById<EditText>(R.id.et_notice_text).setText("No class on Friday")
        compose.findViewById<android.view.View>(R.id.b_send_notice).performClick()
        // The form finishes once it has handed the text to the service it started; run then
        // executes that service.
        assertTrue(compose.isFinishing)
        run(shadowOf(compose).nextStartedService)

        // The send completes asynchronously, so the stored notices are polled.
        support.waitUntil("the announcement stored") { notices("math10").size() == 1 }
        assertEquals("No class on Friday", notices("math10")[0].asJsonObject.get("text").asString)
        support.waitUntil("the sent notification") { notificationTexts() == listOf("Announcement sent - 'No class on Friday'") }
    }

    @Test
    fun anAttachmentIsUploadedFirstAndAWrongNumberFailsTheSend() {
        // The temporary file's path is the attachment's local path, which the service uploads
        // before the notice is stored.
        val file = File.createTempFile("timetable", ".pdf").apply { writeText("the new timetable") }
        fun bundle(numbers: ArrayList<String>) = Bundle().apply {
            // KIND_MOBILE sends to the given mobile numbers, alongside the batch id phy11.
            putString(SendNoticeTask.PARAM_KIND, SendNoticeTask.KIND_MOBILE)
            putString(SendNoticeTask.PARAM_TEXT, "Timetable attached")
            putStringArrayList(SendNoticeTask.PARAM_MOBILE_NUMBERS, numbers)
            putStringArrayList(SendNoticeTask.PARAM_BATCH_IDS, arrayListOf("phy11"))
            putParcelableArrayList(SendNoticeTask.PARAM_ATTACHMENTS, arrayListOf(Attachment().apply {
                localPath = file.path
                fileName = "timetable.pdf"
                mimeType = "application/pdf"
            }))
        }
        val app = RuntimeEnvironment.getApplication()
        // The service reads its request from the bundle under the "param_bundle" extra.
        run(Intent(app, SendNewNoticeService::class.java).putExtra("param_bundle", bundle(arrayListOf("9000000001", "9000000002"))))
        support.waitUntil("the announcement stored") { notices("phy11").size() == 1 }
        val sent = notices("phy11")[0].asJsonObject
        assertEquals(listOf("9000000001", "9000000002"), sent.getAsJsonArray("mobileNumbers").map { it.asString })
        // The stored URL ends with the attachment's fileName, not with the temporary file's name.
        assertTrue(sent.getAsJsonArray("attachments")[0].asJsonObject.get("url").asString.endsWith("/timetable.pdf"))

        // A send to the single number "12345" fails: a failure notification is awaited, and the
        // stored count stays at 1.
        run(Intent(app, SendNewNoticeService::class.java).putExtra("param_bundle", bundle(arrayListOf("12345"))))
        support.waitUntil("the failure notification") { "Announcement not sent - 'Timetable attached'" in notificationTexts() }
        assertEquals(1, notices("phy11").size())
    }

    @Test
    fun aRestartWithoutItsRequestSendsNothing() {
        // The system restarts a sticky service that it had stopped, with no intent.
        Robolectric.buildService(SendNewNoticeService::class.java).create().get().onStartCommand(null, 0, 1)
        // Idles the main looper so anything the service posted has run before checking that
        // nothing was stored.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, notices("math10").size())
    }

    @Test
    fun aBatchsAnnouncementsAreForItsStudentsOnly() {
        val body = JsonObject().apply {
            addProperty("text", "Test on Monday")
            add("batchCodes", JsonArray().apply { add("math10") })
        }
        // The notice is sent straight through NoticesApi as the signed-in tutor, with no screen
        // involved.
        support.dataManager().api(NoticesApi::class.java).send(support.dataManager().bearer(), body).subscribeOn(Schedulers.io()).blockingGet()
        // This number can read math10's notices, while the one signed in next is refused.
        signIn("9876543211")
        assertEquals("Test on Monday", notices("math10")[0].asJsonObject.get("text").asString)
        signIn("9876543222")
        // runCatching captures the failed request, and RetrofitException.from pulls the server's
        // error message out of it.
        val refused = runCatching { notices("math10") }.exceptionOrNull()!!
        assertEquals("Not your batch: math10", RetrofitException.from(refused).errorMessage)
    }
}
