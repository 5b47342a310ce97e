/*
 * Drives the tutor's attendance screen for the batch math10 under Robolectric and checks the marks
 * and remarks the backend then stores. Before each test the tutor signs in through the data
 * manager's OTP calls against the test server held by AppTestSupport. A third student is then
 * posted straight to the contacts endpoint, so the screen has three rows. Each test reaches the
 * screen through the batch details menu, clicks check boxes on laid-out rows found by student
 * name, presses save and waits for a toast. It then reads the day's marks back through
 * AttendanceApi, using the date the screen itself shows.
 */
package co.valmera.app.ui.tutor.attendance.viewmark

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.tutor.attendance.mark.AttendanceApi
import co.valmera.app.ui.tutor.attendance.mark.MarkAttendanceActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttendanceFragmentTest {

    /**
     * Created anew before each test and closed after it; the server, the data manager and the
     * screen launching are all reached through it.
     */
    private lateinit var support: AppTestSupport

    @Before
    fun signInAsTutor() {
        support = AppTestSupport()
        val dataManager = support.dataManager()
        // The OTP must be requested first, because the verify call below passes the code the test
        // server last issued for this number; blockingGet makes setup wait for each call.
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        // The raw request below reads bearer() with !!, so setup fails at once if this sign-in did
        // not succeed.
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
        // A third student joins Maths 10, as the tutor would add him from his contacts.
        val body = JsonObject().apply {
            addProperty("batchCode", "math10")
            add("contacts", JsonArray().apply { add(JsonObject().apply { addProperty("name", "Dev Student"); addProperty("mobile", "9000000001") }) })
        }
        // The contact is added with a plain OkHttpClient under the signed-in bearer, not through
        // any screen; openAttendance then waits for three students.
        val request = Request.Builder().url(support.server.baseUrl() + "v1/batch/contacts/add")
            .header("Authorization", dataManager.bearer()!!)
            .post(RequestBody.create(MediaType.get("application/json"), body.toString())).build()
        // use closes the response; a failed add fails setup here rather than later as a wrong row
        // count.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
    }

    @After
    fun tearDown() = support.close()

    /**
     * data!! makes a response without data fail the test at once instead of returning null.
     */
    private fun marks(date: String) = support.dataManager().api(AttendanceApi::class.java)
        .classAttendance(support.dataManager().bearer(), "math10", date).subscribeOn(Schedulers.io()).blockingGet().data!!

    /**
     * A RecyclerView creates its child rows only once it is measured and laid out, so the list
     * gets a fixed 1080 by 2000 pixel size on every call before its children are read.
     */
    private fun rows(screen: MarkAttendanceActivity): RecyclerView {
        val list = screen.findViewById<RecyclerView>(R.id.rv_attendance)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        return list
    }

    /** The batch's attendance screen, as the batch's details open it. */
    private fun openAttendance(): MarkAttendanceActivity {
        // The attendance screen is reached through the details screen's option_1 menu item, and
        // nextStarted returns the intent that tap started.
        val details = support.launch<BatchDetailsActivity>(
            Intent(RuntimeEnvironment.getApplication(), BatchDetailsActivity::class.java).putExtra("PARAM_BATCH_CODE", "math10")
        )
        details.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        val screen = support.launch<MarkAttendanceActivity>(support.nextStarted(details, "the attendance screen"))
        // Three items means Ravi and Nisha plus Dev, who was added in setup.
        support.waitUntil("the batch's students") { rows(screen).adapter!!.itemCount == 3 }
        return screen
    }

    /**
     * Only laid-out children are searched, and first throws if no row carries the name.
     */
    private fun row(screen: MarkAttendanceActivity, name: String) = rows(screen).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_attendance_student).text.toString() == name }
    }

    @Test
    fun aTutorMarksThreeStudentsAndTheBackendHoldsIt() {
        val screen = openAttendance()
        // The date is read off the screen so the backend query asks for the same day the marks
        // were saved under.
        val date = screen.findViewById<TextView>(R.id.tv_attendance_date).text.toString()
        // The boxes start ticked: clicking Nisha's clears it, so after saving she reads 0 while
        // the untouched Ravi and Dev read 1.
        row(screen, "Nisha Student").findViewById<CheckBox>(R.id.cb_attendance_present).performClick()
        screen.findViewById<Button>(R.id.b_save_attendance).performClick()
        support.waitUntil("the saved marks") { ShadowToast.getTextOfLatestToast() == "Attendance saved" }

        val saved = marks(date)
        assertTrue(saved.marked)
        assertEquals(mapOf("Ravi Student" to 1, "Nisha Student" to 0, "Dev Student" to 1), saved.students.associate { it.name to it.present })

        // A remark on Ravi's mark.
        row(screen, "Ravi Student").findViewById<TextView>(R.id.tv_attendance_remark).performClick()
        // The remark sheet is the latest dialog shown, so its edit box and save button are looked
        // up on it.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.et_remark).setText("Solved every sum")
        sheet.findViewById<Button>(R.id.btn_bottom_sheet_save).performClick()
        support.waitUntil("the remark saved") { ShadowToast.getTextOfLatestToast() == "Remark saved" }
        // The marks are fetched again, because the remark was stored after the first read.
        assertEquals("Solved every sum", marks(date).students.first { it.name == "Ravi Student" }.remark)
    }

    @Test
    fun savingWithNoChangedMarkSendsNothing() {
        val screen = openAttendance()
        val date = screen.findViewById<TextView>(R.id.tv_attendance_date).text.toString()
        // The first save, with nothing changed, still reports success; the second is refused with
        // a toast that is checked without waiting.
        screen.findViewById<Button>(R.id.b_save_attendance).performClick()
        support.waitUntil("the first save") { ShadowToast.getTextOfLatestToast() == "Attendance saved" }

        screen.findViewById<Button>(R.id.b_save_attendance).performClick()
        assertEquals("No mark has changed", ShadowToast.getTextOfLatestToast())

        // A changed mark is sent as a change.
        row(screen, "Dev Student").findViewById<CheckBox>(R.id.cb_attendance_present).performClick()
        // waitUntil polls the backend until Dev's present flag turns 0.
        screen.findViewById<Button>(R.id.b_save_attendance).performClick()
        support.waitUntil("the change saved") { marks(date).students.first { it.name == "Dev Student" }.present == 0 }
    }

    private companion object {
        /**
         * The mobile number signed in before each test.
         */
        const val TUTOR = "9876543210"
    }
}
