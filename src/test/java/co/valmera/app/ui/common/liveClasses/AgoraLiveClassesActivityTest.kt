/*
 * Exercises the live-class form AgoraLiveClassesActivity as a signed-in tutor. The form is opened
 * from a course's go-live deep link or, for an existing session, from createEntityIntent. Helpers
 * drive its date and time dialogs through their fragments and run the course picker by hand,
 * handing its result back with receiveResult. Results are checked on screen (toasts, finishing,
 * started intents) and on the server through LiveClassesApi.scheduled with the same bearer. One
 * test calls createSession directly to check the server's own refusal of past times.
 */
package co.valmera.app.ui.common.liveClasses

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.common.liveclasses.LiveClassesApi
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeepLinkHandler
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AgoraLiveClassesActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        // The DataManager comes from the application's component. The sign-in below stores its
        // session there, and scheduled() reads with its bearer.
        dataManager = app.appComponent.dataManager()
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /**
     * Lists the tutor's scheduled sessions from the server; data!! fails the test if the answer
     * carries none.
     */
    private fun scheduled(): List<LiveSessionResponse> = dataManager.api(LiveClassesApi::class.java)
        .scheduled(dataManager.bearer()).subscribeOn(Schedulers.io()).blockingGet().data!!

    /** The form as a course's "go live" link opens it, once the course's seats show. */
    private fun openForCourse(): AgoraLiveClassesActivity {
        // Builds the deep link a course's go-live action uses: paramOne is the course id and
        // paramTwo its name.
        val link = DeeplinkModel().apply {
            screen = "SCREEN_GO_LIVE"
            paramOne = "501"
            paramTwo = "Class 10 Maths Complete Course"
        }
        val screen = support.launch<AgoraLiveClassesActivity>(DeepLinkHandler.getDeeplinkIntent(app, link)!!)
        // The seat count loads after launch; waiting for 40 ensures the course's details have
        // arrived before a test edits the form.
        support.waitUntil("the course's seats") { text(screen, R.id.tvStudentCount).contains("40") }
        return screen
    }

    private fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling the main looper after each click lets posted work, such as dialogs and fragment
        // transactions, run before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Picks the date, then the time, in the two pickers the date field opens. */
    private fun pickDateTime(screen: AgoraLiveClassesActivity, at: Calendar) {
        click(screen, R.id.llSelectDateTime)
        // The date field opens the date dialog as a fragment found by its TAG; the time dialog is
        // looked up only after this one is confirmed.
        val date = screen.supportFragmentManager.findFragmentByTag(DatePickerDialogFragment.TAG) as DatePickerDialogFragment
        (date.dialog as DatePickerDialog).apply {
            // Calendar months are zero-based on both sides, so the month passes through unchanged.
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val time = screen.supportFragmentManager.findFragmentByTag(TimePickerDialogFragment.TAG) as TimePickerDialogFragment
        (time.dialog as TimePickerDialog).apply {
            updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Opens the course picker from the form, ticks the named course and brings the choice back. */
    private fun addCourse(screen: AgoraLiveClassesActivity, name: String) {
        click(screen, R.id.llCourseList)
        val request = support.nextStarted(screen, "the course picker")
        val picker = support.launch<CourseListLiveActivity>(request)
        val list = picker.findViewById<RecyclerView>(R.id.rv_course_list)
        // Rows arrive from the server, so the helper waits for at least two before laying the list
        // out.
        support.waitUntil("the courses") { (list.adapter?.itemCount ?: 0) >= 2 }
        // A RecyclerView creates row views only during layout, so the list is measured and laid
        // out by hand. The 5000-pixel height leaves room for every row to become a child the name
        // search can find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_live_course_name).text == name }
        // Ticking the checkbox adds the course to the picks that Proceed sends back.
        row.findViewById<View>(R.id.cb_live_course).performClick()
        click(picker, R.id.btn_proceed)
        assertTrue(picker.isFinishing)
        // The picker was launched by the test, so its result is handed to the form directly.
        shadowOf(screen).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun tutorSchedulesAClassForTwoCoursesAndItIsListed() {
        val screen = openForCourse()
        addCourse(screen, "Class 9 Maths Foundation")
        assertTrue(text(screen, R.id.tvCourseNames).contains("Class 9 Maths Foundation"))

        screen.findViewById<TextView>(R.id.etTitle).text = "Board exam revision"
        // The schedule switch turns Go Live into saving a schedule, which needs a date and a time.
        click(screen, R.id.switchSchedule)
        // Tomorrow at 18:30 is later than now whatever time the test runs.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 30) }
        pickDateTime(screen, tomorrow)
        click(screen, R.id.btnGoLive)

        support.waitUntil("the class to be scheduled") { screen.isFinishing }
        assertEquals("Live class is scheduled", ShadowToast.getTextOfLatestToast())
        val saved = scheduled().single { it.title == "Board exam revision" }
        // Course 501 came from the link and 505 from the picker, stored in that order.
        assertEquals(listOf(501, 505), saved.courses!!.map { it.id })
        // A session covering more than one course is stored with type MULTIPLE_COURSE.
        assertEquals(AppConstants.EntityType.MULTIPLE_COURSE.value, saved.type)
        // Expected students span both courses: the form showed 40 for course 501 alone, and the
        // session now expects 70.
        assertEquals(70, saved.expectedStudents)
    }

    @Test
    fun goingLiveNowOpensTheClassRoom() {
        val screen = openForCourse()
        screen.findViewById<TextView>(R.id.etTitle).text = "Doubt clearing"
        // Without the schedule switch, Go Live starts the class room at once instead of saving a
        // schedule.
        click(screen, R.id.btnGoLive)

        val room = support.nextStarted(screen, "the class room")
        // The room is checked by its class name as a string; the title, a non-empty channel name
        // and the tutor flag travel as extras.
        assertEquals("co.valmera.app.ui.live.GoLiveActivity", room.component!!.className)
        assertEquals("Doubt clearing", room.getStringExtra("EXTRA_TITLE"))
        assertTrue(room.getStringExtra("EXTRA_CHANNEL_NAME")!!.isNotEmpty())
        assertTrue(room.getBooleanExtra("EXTRA_IS_TUTOR", false))
        assertTrue(screen.isFinishing)
        // Going live now stores nothing in the scheduled list.
        assertTrue(scheduled().none { it.title == "Doubt clearing" })
    }

    @Test
    fun aClassScheduledBeforeNowIsRefused() {
        val screen = openForCourse()
        screen.findViewById<TextView>(R.id.etTitle).text = "Too early"
        click(screen, R.id.switchSchedule)
        // Midnight today, which is earlier than the moment the test runs unless it runs in that
        // very minute.
        val earlier = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }
        pickDateTime(screen, earlier)
        // Clears earlier toasts so the assertion below can only see the one the Go Live click
        // raises.
        ShadowToast.reset()
        click(screen, R.id.btnGoLive)

        // The form refuses this itself, so no wait is needed: the screen stays open and nothing
        // reaches the server.
        assertEquals("The class time should be after the current time", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertTrue(scheduled().none { it.title == "Too early" })
    }

    @Test
    fun tutorRenamesAScheduledClass() {
        // Opens the form for saved session 9001 instead of a course link; the saved title loads
        // from the server, hence the wait.
        val screen = support.launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createEntityIntent(app, "3", "9001", 1))
        support.waitUntil("the saved class") { text(screen, R.id.etTitle) == "Algebra revision" }
        screen.findViewById<TextView>(R.id.etTitle).text = "Algebra and geometry revision"
        // Saving the edit shows a confirmation dialog, which the next line accepts through its
        // positive button.
        click(screen, R.id.btnGoLive)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        support.waitUntil("the class to be saved") { screen.isFinishing }
        val saved = scheduled().single { it.id == 9001 }
        assertEquals("Algebra and geometry revision", saved.title)
        // Renaming keeps the session's two courses.
        assertEquals(listOf(501, 505), saved.courses!!.map { it.id })
    }

    @Test
    fun tutorPicksAnotherAssigneeForAScheduledClass() {
        // Set before launch so the form offers the assignee row; the current assignee loads with
        // the session.
        dataManager.setCanAssignLiveClass(AppConstants.YesNo.YES.value)
        val screen = support.launch<AgoraLiveClassesActivity>(AgoraLiveClassesActivity.createEntityIntent(app, "3", "9001", 1))
        support.waitUntil("the class's assignee") { text(screen, R.id.tvAssigneeName) == "Asha Tutor" }
        click(screen, R.id.llAssignee)
        // The assignee list opens in a dialog, not an activity, and is laid out by hand so its
        // rows exist as children.
        val list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_assignee_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, 1000)

        // Choosing the second row updates the form's assignee name at once, without saving.
        list.getChildAt(1).performClick()
        assertEquals("Kiran Assistant", text(screen, R.id.tvAssigneeName))
    }

    @Test
    fun tutorDeletesAScheduledClass() {
        val intent = AgoraLiveClassesActivity.createEntityIntent(app, "3", "9001", 1)
        val screen = support.launch<AgoraLiveClassesActivity>(intent)
        support.waitUntil("the saved class") { text(screen, R.id.etTitle) == "Algebra revision" }
        // For an existing session the button reads "Update schedule" instead of going live.
        assertEquals("Update schedule", text(screen, R.id.btnGoLive))

        // Cancelling asks for confirmation; once accepted, the session is deleted on the server
        // and the form closes with RESULT_OK.
        click(screen, R.id.tvCancelClass)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        support.waitUntil("the class to be deleted") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(scheduled().none { it.id == 9001 })
    }

    @Test
    fun theBackendRefusesAScheduleInThePast() {
        // Builds the create request by hand, bypassing the form's own time check, so only the
        // server's check is tested.
        val body = com.google.gson.JsonObject().apply {
            addProperty("entityId", 501)
            addProperty("type", 2)
            addProperty("title", "Yesterday's class")
            addProperty("isScheduled", 1)
            // 86,400,000 ms is 24 hours, so the scheduled time is a day in the past.
            addProperty("scheduleTime", System.currentTimeMillis() - 86_400_000L)
        }
        // runCatching captures the error that blockingGet rethrows. The cast below fails the test
        // if the call succeeded or threw some other type.
        val error = runCatching {
            dataManager.api(LiveClassesApi::class.java).createSession(dataManager.bearer(), body).subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        // The server's message matches the form's own toast for the same case.
        assertEquals("The class time should be after the current time", (error as RetrofitException).errorMessage)
        assertTrue(scheduled().none { it.title == "Yesterday's class" })
    }

    companion object {
        const val TUTOR = "9876543210"
    }
}
