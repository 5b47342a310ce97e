/*
 * Robolectric tests of the tutor's course recommendation flow, run against support.server. The
 * session comes from DataManager's OTP calls. RecommendCourseActivity is reached either from the
 * home drawer through the course store and the course page, or straight from its createIntent.
 * Recipients are chosen in RecommendReceiptActivity, and the picker's result is handed back by
 * hand with shadowOf(screen).receiveResult. What was actually sent is read back through
 * RecommendApi.sent for COURSE. A fresh AppTestSupport is built in setUp and closed in tearDown,
 * and signIn must finish before any call that uses dataManager.bearer().
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import co.valmera.app.ui.tutor.home.HomeActivity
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
import org.robolectric.shadows.ShadowToast

/** A tutor recommends a store course to chosen students and batches. */
@RunWith(RobolectricTestRunner::class)
class RecommendCourseActivityTest {

    /**
     * All three are reassigned in setUp for every test. The app and dataManager come from the
     * Robolectric application's component, so signIn and sent() work with the DataManager that
     * component hands out.
     */
    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
    }

    private fun signIn() {
        // OTP sign-in happens in two blocking steps: the server records the code it issued, and
        // lastOtpFor reads it back for verifyOtp. Using blockingGet on the io scheduler means the
        // session exists before any screen is launched.
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /**
     * Returns the data array of recommendations recorded for COURSE. The store flow expects one
     * entry holding two students, and the over-limit test expects it to be empty.
     */
    private fun sent() = dataManager.api(RecommendApi::class.java).sent(dataManager.bearer(), COURSE)
        .subscribeOn(Schedulers.io()).blockingGet().getAsJsonArray("data")

    /**
     * Signs in first, because this path launches the screen straight from createIntent without the
     * login flow. It passes COURSE, the course's name and a title, with the last argument null.
     */
    private fun openRecommend(): RecommendCourseActivity {
        signIn()
        return support.launch(RecommendCourseActivity.createIntent(app, COURSE, "Class 10 Science Crash Course", "New course", null))
    }

    /** Opens the recipient picker from the screen, picks the named rows and brings the picks back. */
    private fun pickRecipients(screen: RecommendCourseActivity, vararg names: String) {
        screen.findViewById<android.view.View>(R.id.iv_add_recipient).performClick()
        // nextStarted gives the intent the screen started; checking its class name makes sure the
        // tap opened the picker and not some other screen.
        val request = support.nextStarted(screen, "the recipient picker")
        assertEquals(RecommendReceiptActivity::class.java.name, request.component!!.className)
        val picker = support.launch<RecommendReceiptActivity>(request)
        val rows = picker.findViewById<RecyclerView>(R.id.rv_data)
        // Waits until at least two rows have loaded so that the search below filters a filled
        // list. The elvis operator binds tighter than >=, so a missing adapter counts as 0.
        support.waitUntil("the recipients") { rows.adapter?.itemCount ?: 0 >= 2 }
        // Each is found by search; the picks stay through later searches.
        for (name in names) {
            picker.findViewById<EditText>(R.id.et_search).setText(name)
            // Requires exactly one adapter item and one laid-out child whose CheckBox text is the
            // name. This makes sure the view exists before it is cast and clicked.
            support.waitUntil("$name found") {
                rows.adapter?.itemCount == 1 && rows.childCount == 1 && (rows.getChildAt(0) as CheckBox).text == name
            }
            (rows.getChildAt(0) as CheckBox).performClick()
        }
        picker.findViewById<android.view.View>(R.id.btn_done).performClick()
        // Done must set RESULT_OK. Its result intent is then delivered to the recommend screen,
        // and the main looper is idled so the screen's result handling runs before any recipient
        // count is checked.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun tutorRecommendsACourseFromTheStoreToTwoStudents() {
        val home = support.logIn(TUTOR, HomeActivity::class.java)
        support.tapRow(home, R.id.drawer_recycler_view, "Course store")
        val store = support.launch<CourseListingActivity>(support.nextStarted(home, "the store"))
        support.tapRow(store, R.id.rvCourses, "Class 10 Science Crash Course")
        val course = support.launch<OnlineBatchDetailActivity>(support.nextStarted(store, "the course's page"))
        var recommend: android.view.View? = null
        // The recommend button becomes visible only after the course page has loaded, so it is
        // polled, and the reference is kept for the click that follows.
        support.waitUntil("the tutor's recommend button") {
            recommend = course.findViewById(R.id.btn_recommend_course)
            recommend?.visibility == android.view.View.VISIBLE
        }
        recommend!!.performClick()
        val screen = support.launch<RecommendCourseActivity>(support.nextStarted(course, "the recommend screen"))

        screen.findViewById<EditText>(R.id.et_recommend_title).setText("New course")
        pickRecipients(screen, "Kabir Student", "Tara Student")
        // Two picks are expected to give two rows in the recipients list of the recommend screen.
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_recipients).adapter!!.itemCount)
        screen.findViewById<EditText>(R.id.et_recommend_text).setText("Starts Monday: a quick course before the exams.")
        screen.findViewById<android.view.View>(R.id.b_done).performClick()
        // The screen finishes only after the send succeeds, so isFinishing marks completion before
        // the toast and the server record are checked.
        support.waitUntil("the recommendation sent") { screen.isFinishing }
        assertEquals("Recommended to 2 students", ShadowToast.getTextOfLatestToast())
        val sent = sent()
        assertEquals(1, sent.size())
        assertEquals(2, sent[0].asJsonObject.getAsJsonArray("students").size())
    }

    @Test
    fun aMessageOver200CharactersIsRefused() {
        val screen = openRecommend()
        pickRecipients(screen, "Kabir Student", "Tara Student")
        screen.findViewById<EditText>(R.id.et_recommend_text).setText("x".repeat(201))
        // Typing 201 characters, one over the limit, raises the limit toast at once, before Done
        // is tapped.
        assertEquals(app.getString(R.string.max_char_limit_reached), ShadowToast.getTextOfLatestToast())

        // Clearing the toasts makes the next assertion prove that Done raised the limit toast
        // again, rather than matching the one left over from typing.
        ShadowToast.reset()
        screen.findViewById<android.view.View>(R.id.b_done).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.max_char_limit_reached), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals(0, sent().size())
    }

    @Test
    fun noRecipientNoRecommendation() {
        val screen = openRecommend()
        screen.findViewById<EditText>(R.id.et_recommend_text).setText("Have a look")
        screen.findViewById<android.view.View>(R.id.b_done).performClick()
        // With text but no recipients, Done only shows the recipient toast; the screen stays open
        // and nothing is sent.
        assertEquals(app.getString(R.string.please_select_atleast_one_recipient), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun recipientsAreFoundBySearch() {
        signIn()
        val intent = RecommendReceiptActivity.createIntent(app, COURSE, "Select recipients", 1, ArrayList())
        val picker = support.launch<RecommendReceiptActivity>(intent)
        val rows = picker.findViewById<RecyclerView>(R.id.rv_data)
        support.waitUntil("the recipients") { rows.adapter?.itemCount ?: 0 >= 2 }
        picker.findViewById<EditText>(R.id.et_search).setText("tara")
        // The lowercase query "tara" is expected to leave one row, so the search matches
        // regardless of case.
        support.waitUntil("the recipient searched for") { rows.adapter?.itemCount == 1 }
        assertEquals("1 students", picker.findViewById<TextView>(R.id.tv_count).text.toString())
        // Done with nothing chosen keeps the picker open.
        picker.findViewById<android.view.View>(R.id.btn_done).performClick()
        assertTrue(!picker.isFinishing)
    }

    companion object {
        /**
         * TUTOR is the mobile number used for OTP sign-in, and COURSE is the course id that every
         * recommendation in these tests targets.
         */
        const val TUTOR = "9876543210"
        const val COURSE = 502
    }
}
