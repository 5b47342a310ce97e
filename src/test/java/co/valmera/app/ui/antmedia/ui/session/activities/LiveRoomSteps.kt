package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.view.View
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs in with the one-time code the backend stand-in sends to that number; the org's details are kept as the home keeps them. */
fun AppTestSupport.signIn(phone: String) {
    val dataManager = dataManager()
    dataManager.requestOtp(phone, false).subscribeOn(Schedulers.io()).blockingGet()
    dataManager.verifyOtp(phone, false, server.lastOtpFor(phone)).subscribeOn(Schedulers.io()).blockingGet()
    dataManager.saveOrganizationDetails(dataManager.fetchOrgDetails().subscribeOn(Schedulers.io()).blockingGet().orgDetailsData!!.organizationDetails)
}

/** The stand-in's second org, whose live classes run on the new (100ms) stack. */
fun AppTestSupport.useLiveSessionOrg() = useOrg("102", "valmeralive")

/** The tutor (9876543210) of the 100ms org goes live from the live classes form, through the preview, into the room. */
fun AppTestSupport.tutorGoesLive(title: String): LiveSessionActivity {
    val app = RuntimeEnvironment.getApplication()
    useLiveSessionOrg()
    signIn("9876543210")
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
    val link = DeeplinkModel().apply {
        screen = "SCREEN_GO_LIVE"
        paramOne = "501"
        paramTwo = "Class 10 Maths Complete Course"
    }
    val form = launch<AgoraLiveClassesActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
    waitUntil("the course's seats") { form.findViewById<TextView>(R.id.tvStudentCount).text.contains("40") }
    form.findViewById<TextView>(R.id.etTitle).text = title
    form.findViewById<View>(R.id.btnGoLive).performClick()
    val previewController = Robolectric.buildActivity(SessionPreviewActivity::class.java, nextStarted(form, "the preview")).setup()
    val preview = previewController.get()
    preview.findViewById<View>(R.id.btnStart).performClick()
    val next = nextStarted(preview, "the live room")
    // The preview's mic meter stops as the preview goes.
    previewController.pause().stop().destroy()
    return launch(next)
}
