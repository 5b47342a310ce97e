/*
 * Drives the study-material folder screen end to end under Robolectric. Each test signs a tutor
 * in, launches NewFolderActivity with a PARAM_TYPE extra, types a name, goes through the tag
 * picker and taps the save menu item. The test launches the picker itself from the intent the
 * screen started, then feeds its result back with receiveResult. Outcomes are checked on the
 * screen (title, tags row, toast, finishing, result extras). They are then checked on the server
 * by listing folders through FolderApi with the same bearer.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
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

/** A tutor makes or edits a study-material folder, as the study material's folder list opens the screen. */
@RunWith(RobolectricTestRunner::class)
class NewFolderActivityTest {

    /**
     * Created in setUp and closed in tearDown, so every test works on a fresh instance. Each test
     * expects the material list to start with the single folder "Class 10 notes: Algebra".
     */
    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        val dataManager = support.dataManager()
        // Signs the tutor in before any screen opens: the OTP is requested, then verified with the
        // code the server last issued for that number. blockingGet makes both calls finish before
        // setUp returns.
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    private fun open(type: Int, configure: Intent.() -> Unit = {}): NewFolderActivity {
        // PARAM_TYPE selects the screen's mode. In these tests 1 files under MATERIAL, 2 under
        // VIDEO and 4 opens editing, as the listings and titles asserted below show.
        val intent = Intent(RuntimeEnvironment.getApplication(), NewFolderActivity::class.java).putExtra("PARAM_TYPE", type)
        // The caller's block runs after PARAM_TYPE is set, so edit tests can add the folder's id,
        // name and tags before launch.
        intent.configure()
        return support.launch(intent)
    }

    /** The folders of a kind at the top level, as "name: tag, tag". */
    private fun listed(kind: String): List<String> {
        val dataManager = support.dataManager()
        // Reads with the signed-in bearer and treats a missing data list as empty. Each folder
        // becomes its name and its tag names joined by commas, so a folder X tagged Algebra and
        // Geometry reads "X: Algebra, Geometry".
        return dataManager.api(FolderApi::class.java).folders(dataManager.bearer(), kind, null)
            .subscribeOn(Schedulers.io()).blockingGet().data.orEmpty()
            .map { folder -> folder.name + ": " + folder.tags.joinToString(", ") { it.getName() } }
    }

    /** Taps the tags row, picks in the picker the tags named (typing the new ones) and brings the picks back. */
    private fun pickTags(screen: NewFolderActivity, vararg names: String, newTag: String? = null) {
        // Tapping the tags row starts the picker for a result; nextStarted takes that intent so
        // the test can launch the picker itself.
        screen.findViewById<android.view.View>(R.id.llTags).performClick()
        val request = support.nextStarted(screen, "the tag picker")
        assertEquals(SelectTagsActivity::class.java.name, request.component!!.className)
        val picker = support.launch<SelectTagsActivity>(request)
        val list = picker.findViewById<ListView>(R.id.lv_select_tags)
        // The picker must offer exactly these three tags in this order, so a change to the
        // available tags fails here first.
        assertEquals(listOf("Algebra", "Geometry", "Revision"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        names.forEach { name ->
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
            list.performItemClick(null, position, position.toLong())
        }
        // A new tag is typed and added after the existing picks, which is why it shows last in the
        // tags row.
        if (newTag != null) {
            picker.findViewById<EditText>(R.id.et_select_tags_new).setText(newTag)
            picker.findViewById<Button>(R.id.btn_select_tags_add).performClick()
        }
        picker.findViewById<Button>(R.id.btn_select_tags_done).performClick()
        // Done must close the picker; its result code and intent are then handed to the folder
        // screen by hand.
        assertTrue(picker.isFinishing)
        shadowOf(screen).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Runs pending main-looper work so the screen has handled the result before the caller
        // reads tvTags.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun typeName(screen: NewFolderActivity, name: String) =
        screen.findViewById<EditText>(R.id.etFolderName).setText(name)

    /**
     * Saving is the toolbar's option_1 item, clicked through the shadow because no menu view is
     * tapped.
     */
    private fun save(screen: NewFolderActivity) = shadowOf(screen).clickMenuItem(R.id.option_1)

    @Test
    fun aFolderWithTwoTagsIsCreatedAndListed() {
        val screen = open(1)
        assertEquals("New folder", screen.supportActionBar!!.title)

        typeName(screen, "Chapter 4 worksheets")
        pickTags(screen, "Algebra", "Geometry")
        assertEquals("Algebra, Geometry", screen.findViewById<TextView>(R.id.tvTags).text.toString())
        save(screen)

        // Saving calls the server, so the test polls until the screen closes instead of checking
        // at once.
        support.waitUntil("the folder made") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // A created folder returns RESULT_OK with IS_BATCH_NEW_FOLDER set to true to whatever
        // opened the screen.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("IS_BATCH_NEW_FOLDER", false))
        // The new folder is listed after the existing one, with both tags in the order they were
        // picked.
        assertEquals(listOf("Class 10 notes: Algebra", "Chapter 4 worksheets: Algebra, Geometry"), listed("MATERIAL"))
    }

    @Test
    fun aFolderWithoutANameIsRefused() {
        val screen = open(1)

        save(screen)

        // An empty name is refused on the device: a toast shows, the screen stays open and the
        // server still lists only the one folder.
        assertEquals("Please enter the folder name", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals(listOf("Class 10 notes: Algebra"), listed("MATERIAL"))
    }

    @Test
    fun aVideoFolderWithANewTagIsCreated() {
        // Type 2 files the folder under VIDEO, so it appears beside the recorded lectures and not
        // among the material folders.
        val screen = open(2)
        typeName(screen, "Doubt sessions")
        pickTags(screen, "Revision", newTag = "Trigonometry")
        assertEquals("Revision, Trigonometry", screen.findViewById<TextView>(R.id.tvTags).text.toString())
        save(screen)

        support.waitUntil("the folder made") { screen.isFinishing }
        assertEquals(listOf("Recorded lectures: Revision", "Doubt sessions: Revision, Trigonometry"), listed("VIDEO"))
    }

    @Test
    fun aFolderIsRenamedAndItsTagsKept() {
        // Type 4 with PARAM_ID, PARAM_NAME and PARAM_TAGS opens folder 1 for editing, its fields
        // filled from these extras.
        val screen = open(4) {
            putExtra("PARAM_ID", 1)
            putExtra("PARAM_NAME", "Class 10 notes")
            putParcelableArrayListExtra("PARAM_TAGS", arrayListOf(NameId(1, "Algebra")))
        }
        assertEquals("Edit folder", screen.supportActionBar!!.title)
        assertEquals("Class 10 notes", screen.findViewById<EditText>(R.id.etFolderName).text.toString())
        assertEquals("Algebra", screen.findViewById<TextView>(R.id.tvTags).text.toString())

        typeName(screen, "Class 10 revision notes")
        save(screen)

        support.waitUntil("the folder saved") { screen.isFinishing }
        // The new name comes back in PARAM_FOLDER_NAME, and the server keeps the folder's single
        // tag.
        assertEquals("Class 10 revision notes", shadowOf(screen).resultIntent.getStringExtra("PARAM_FOLDER_NAME"))
        assertEquals(listOf("Class 10 revision notes: Algebra"), listed("MATERIAL"))
    }

    @Test
    fun aNameAnotherFolderHasIsRefused() {
        val create = open(1)
        typeName(create, "Chapter 5")
        save(create)
        support.waitUntil("the folder made") { create.isFinishing }

        val screen = open(4) {
            putExtra("PARAM_ID", 1)
            putExtra("PARAM_NAME", "Class 10 notes")
            putParcelableArrayListExtra("PARAM_TAGS", arrayListOf(NameId(1, "Algebra")))
        }
        // This name differs from the folder just made only in case; the refusal below shows the
        // name check ignores case.
        typeName(screen, "chapter 5")
        save(screen)

        // The refusal comes from the server's answer, so the test waits for the toast instead of
        // reading it at once.
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "A folder with this name already exists" }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withoutAFolderTypeTheScreenCloses() {
        // Launched with no PARAM_TYPE at all: the screen finishes itself at once and says the page
        // could not load.
        val screen = support.launch<NewFolderActivity>(Intent(RuntimeEnvironment.getApplication(), NewFolderActivity::class.java))

        assertTrue(screen.isFinishing)
        assertEquals("Could not load this page", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        const val TUTOR = "9876543210"
    }
}
