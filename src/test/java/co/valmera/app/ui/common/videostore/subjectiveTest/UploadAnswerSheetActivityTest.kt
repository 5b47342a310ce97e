/*
 * Robolectric tests of UploadAnswerSheetActivity, where a student signs in, opens the answer-sheet
 * screen, picks page images and submits them. The screen is opened either through the home, course
 * and folder lists, or with a direct intent carrying FILES_COUNT and TEST_DETAILS. Pages are
 * written to the cache directory and returned as a ClipData result through UploadImageBottomSheet,
 * the picker it starts and that picker's GET_CONTENT request. The outcome is read straight from
 * support.server's answer-sheet endpoint. Two tests call
 * UploadAnswerSheetViewModel.uploadAttachments directly and read server refusals from
 * uploadResult.
 */
package co.valmera.app.ui.common.videostore.subjectiveTest

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.attachment.AttachmentApi
import co.valmera.app.ui.common.test.answersheet.UploadAnswerSheetViewModel
import co.valmera.app.ui.common.test.answersheet.UploadImageBottomSheet
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Every test signs in as STUDENT and works on attempt 9001 of test 701; the page limit these tests
 * expect is two.
 */
@RunWith(RobolectricTestRunner::class)
class UploadAnswerSheetActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
        // Granting storage and camera up front lets the image sheet go straight to the picker. The
        // permission test denies both again before opening the screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() = support.close()

    /** Signed in without the launcher, the screen as the essay's content item opens it: two pages allowed for the attempt 9001. */
    private fun open(): UploadAnswerSheetActivity {
        dataManager.requestOtp(STUDENT, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(STUDENT, false, support.server.lastOtpFor(STUDENT)).subscribeOn(Schedulers.io()).blockingGet()
        // Both extras are strings: FILES_COUNT is "2" as text, and TEST_DETAILS is JSON whose ids
        // 701, 9001 and 55 are reused by the view-model tests.
        return support.launch(
            Intent(app, UploadAnswerSheetActivity::class.java)
                .putExtra("FILES_COUNT", "2")
                .putExtra("TEST_DETAILS", """{"testId":701,"studentTestId":9001,"contentId":55,"testName":"Essay writing: My city"}""")
        )
    }

    /** From the launcher: the student's home, his course, its Algebra folder and the essay in it. */
    private fun openFromHome(): UploadAnswerSheetActivity {
        val home = support.logIn(STUDENT, StudentHomeActivity::class.java)
        tapRow(home, R.id.rv_home_tab_list, R.id.tv_home_tab_row_title, "Class 10 Maths Complete Course")
        val course = support.launch<OnlineBatchDetailActivity>(support.nextStarted(home, "the course"))
        tapRow(course, R.id.rv_course_tab_items, R.id.tv_course_tab_item, "Algebra")
        // The folder screen is launched as a plain Activity because only its list is used.
        val folder = support.launch<Activity>(support.nextStarted(course, "the folder"))
        tapRow(folder, R.id.rv_course_tab_items, R.id.tv_course_tab_item, "Essay writing: My city")
        return support.launch(support.nextStarted(folder, "the answer sheet"))
    }

    /** Taps the row of this text once the screen's list (laid out) shows it. */
    private fun tapRow(screen: Activity, listId: Int, textId: Int, text: String) {
        var row: View? = null
        support.waitUntil("the row $text") {
            // Returning false keeps waitUntil polling while the list has not been inflated yet.
            val list = screen.findViewById<RecyclerView>(listId) ?: return@waitUntil false
            // Robolectric does not lay out views by itself, so a fixed 1000 by 4000 measure and
            // layout makes the RecyclerView create its row children before they are searched.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 4000)
            // Takes the first child whose text view with textId shows exactly the given text; rows
            // that have no such view are skipped.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(textId)?.text?.toString() == text }
            row != null
        }
        row!!.performClick()
    }

    /** A photo of a page on the device. */
    private fun page(name: String): File = File(app.cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }

    /** Picks images through the sheet the screen opens with, the picker it starts and the system's picker that one starts. */
    private fun pickPages(screen: UploadAnswerSheetActivity, vararg pages: File) {
        // The sheet is found by its fragment tag and is expected to be shown already when the
        // screen opens.
        val sheet = screen.supportFragmentManager.findFragmentByTag("UploadImageBottomSheet") as UploadImageBottomSheet
        sheet.requireView().findViewById<View>(R.id.tv_pick_images).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val picker = support.launch<Activity>(request.intent)
        // The app's picker itself starts the system request, which must be ACTION_GET_CONTENT.
        val system = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, system.intent.action)
        // The first page builds the ClipData and the rest are added as items, so at least one page
        // must be passed; pages[0] throws on an empty call.
        val clip = ClipData.newRawUri("pages", Uri.fromFile(pages[0]))
        pages.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The picker must finish once it has its result. Its result code and intent are then
        // passed on to the answer-sheet screen, and the looper is idled so the screen applies the
        // pages.
        assertTrue(picker.isFinishing)
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The file names of the pages the stand-in holds for the student's attempt. */
    private fun submittedPages(studentTestId: Int): List<String> {
        // Reads the attempt's stored pages with a plain HTTP GET to support.server, sending the
        // session's bearer value. An empty list means nothing was submitted.
        val connection = URL(support.server.baseUrl() + "v1/tests/subjective/answer-sheet?studentTestId=$studentTestId")
            .openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", dataManager.bearer())
        val body = connection.inputStream.bufferedReader().readText()
        return JsonParser.parseString(body).asJsonObject.getAsJsonObject("data").getAsJsonArray("pages").map { it.asString }
    }

    @Test
    fun aStudentUploadsHisAnswerSheetAndSubmits() {
        val screen = openFromHome()

        // The action bar title is part of what the screen shows when opened from the folder.
        assertEquals("Back to question paper", screen.supportActionBar!!.title)
        pickPages(screen, page("page1.png"), page("page2.png"))

        assertEquals("2 answer sheets", text(screen, R.id.answer_sheet_count))
        screen.findViewById<View>(R.id.submit_button).performClick()

        // Two uploads and the submission, each a call to the stand-in.
        support.waitUntil("the submission", timeoutMs = 30_000) { screen.isFinishing }
        assertEquals("Answer sheet submitted", ShadowToast.getTextOfLatestToast())
        // The names are sorted so the check does not depend on the order in which the pages were
        // stored.
        assertEquals(listOf("page1.png", "page2.png"), submittedPages(9001).sorted())
    }

    @Test
    fun noPageIsAddedBeyondTheAllowedCount() {
        val screen = open()
        pickPages(screen, page("page1.png"), page("page2.png"), page("page3.png"))

        // Three pages picked but only two kept: the count stops at the limit, the add view is
        // hidden and the limit view shows in its place.
        assertEquals("2 answer sheets", text(screen, R.id.answer_sheet_count))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.max_limit_view).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.add_answer_sheet_view).visibility)
        screen.findViewById<View>(R.id.max_limit_view).performClick()

        assertEquals("You can add up to 2 pages", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // Picking alone submits nothing, so the server still holds no pages for 9001.
        assertEquals(emptyList<String>(), submittedPages(9001))
    }

    @Test
    fun withoutStorageTheScreenAsksForItAndPicksOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val screen = open()
        val sheet = screen.supportFragmentManager.findFragmentByTag("UploadImageBottomSheet") as UploadImageBottomSheet
        sheet.requireView().findViewById<View>(R.id.tv_pick_images).performClick()

        // The pick tap asks for permissions instead of opening the picker, and the request is kept
        // so it can be answered below.
        val asked = shadowOf(screen).lastRequestedPermission
        // The system's permission dialog, not yet the picker.
        assertEquals(1017, shadowOf(screen).nextStartedActivityForResult.requestCode)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // PackageManager.PERMISSION_GRANTED is 0, so a zero-filled IntArray the size of the
        // request reports every permission as granted.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))

        // Once the request is answered, the next started activity is the library's
        // FilePickerActivity.
        assertEquals(droidninja.filepicker.FilePickerActivity::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun anAnswerSheetOfMorePagesThanAllowedIsRefused() {
        val screen = open()
        // Using the screen as owner with its own factory gives the view model registered for the
        // screen.
        val viewModel = ViewModelProvider(screen, screen.viewModelFactory)[UploadAnswerSheetViewModel::class.java]
        // Three attachments of 2048 zero bytes, named page1.png to page3.png, are uploaded through
        // AttachmentApi, one over the limit of two.
        val uploaded = (1..3).map { n ->
            val body = JsonObject().apply {
                addProperty("fileName", "page$n.png")
                addProperty("data", Base64.getEncoder().encodeToString(ByteArray(2048)))
            }
            dataManager.api(AttachmentApi::class.java).upload(dataManager.bearer(), body)
                .subscribeOn(Schedulers.io()).blockingGet().data!!
        }

        // The ids match TEST_DETAILS: test 701, attempt 9001, content 55.
        viewModel.uploadAttachments(ArrayList<Attachment>(uploaded), 701, 9001, 55)

        // The refusal arrives asynchronously, so the status is polled until it reads ERROR, and
        // the message is then taken from the wrapped retrofit exception.
        support.waitUntil("the refusal") { viewModel.uploadResult.value?.status == ResourceStatus.ERROR }
        val error = viewModel.uploadResult.value!!.error as ResourceError
        assertEquals("You can add up to 2 pages", error.retrofitException!!.errorMessage)
        assertFalse(screen.isFinishing)
        assertEquals(emptyList<String>(), submittedPages(9001))
    }

    @Test
    fun anotherStudentsAttemptCannotBeAnswered() {
        val screen = open()
        val viewModel = ViewModelProvider(screen, screen.viewModelFactory)[UploadAnswerSheetViewModel::class.java]

        // Attempt 9002 does not belong to the signed-in student; even an empty list is refused
        // with an ownership message.
        viewModel.uploadAttachments(arrayListOf(), 701, 9002, 55)

        support.waitUntil("the refusal") { viewModel.uploadResult.value?.status == ResourceStatus.ERROR }
        assertEquals("This is not your attempt", (viewModel.uploadResult.value!!.error as ResourceError).retrofitException!!.errorMessage)
        assertTrue(!screen.isFinishing)
    }

    private companion object {
        /**
         * STUDENT is the mobile number used both by open's direct OTP sign-in and by logIn from
         * the launcher.
         */
        const val STUDENT = "9876543211"
    }
}
