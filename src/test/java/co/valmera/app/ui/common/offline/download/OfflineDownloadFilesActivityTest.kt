/*
 * Tests the offline downloads screen under Robolectric against the backend that AppTestSupport
 * provides, with fresh support objects built in setUp and closed in tearDown for every test. Three
 * tests seed two items through OfflineTestSupport (a PDF file, or a completed HLS download in the
 * player's index), then sign in and reach the files list through the deep link and its "All
 * downloads" row. The first test instead downloads both items through the course's content
 * screens. Each test then taps rows by title, inspects the next started intent, and checks the
 * store and the files on disk.
 */
package co.valmera.app.ui.common.offline.download

import android.content.DialogInterface
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.offline.OfflineTestSupport
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.utils.DeepLinkHandler
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadFilesActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var offline: OfflineTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        // OfflineTestSupport is built on this test's support, so it uses the same data manager and
        // backend server.
        offline = OfflineTestSupport(support)
    }

    @After
    fun tearDown() = support.close()

    /** Signed in without the launcher, the downloads screen as the app opens it: the deep link's downloads, then "All downloads". */
    private fun openDownloads(): OfflineDownloadFilesActivity {
        // The deep link skips the launcher's login, so the student is signed in first.
        offline.signIn()
        val model = DeeplinkModel().apply { screen = "SCREEN_OFFLINE_DOWNLOADS" }
        // The !! fails the test at once if DeepLinkHandler returns no intent for this model.
        return allDownloads(support.launch(DeepLinkHandler.getDeeplinkIntent(offline.app, model)!!))
    }

    private fun allDownloads(groups: OfflineDownloadActivity): OfflineDownloadFilesActivity {
        val list = groups.findViewById<ListView>(R.id.lv_shell_list)
        // The group row's label carries the download count, so every caller must have exactly two
        // downloads stored before it gets here.
        assertEquals("All downloads (2)", list.adapter.getItem(0))
        // A null view at position 0 with id 0 still fires the list's item-click listener, as a tap
        // on the first row would.
        list.performItemClick(null, 0, 0)
        // The activity started by that click is launched and returned as the files screen.
        return support.launch(support.nextStarted(groups, "the downloads"))
    }

    private fun rowTitled(list: RecyclerView, title: String): RecyclerView.ViewHolder {
        // Rows are laid out first, because findViewHolderForAdapterPosition returns null for
        // positions that are not bound, and the !! below would then fail.
        offline.layOut(list)
        // first throws if no row has this title, which makes a missing download a test failure.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!! }
            .first { it.itemView.findViewById<TextView>(R.id.tv_offline_title).text == title }
    }

    @Test
    fun aPdfAndAVideoDownloadedFromACoursesContentAreListedAndTheVideoPlaysOffline() {
        // Per OfflineTestSupport, the player's downloads wait for a validated network, so this
        // must happen before the video is tapped.
        offline.goOnline()
        // From the launcher: the student's home, his bought course, its content tab's Algebra folder.
        val home = support.logIn(OfflineTestSupport.STUDENT, StudentHomeActivity::class.java)
        support.tapRow(home, R.id.rv_home_tab_list, "Class 10 Maths Complete Course")
        val course = support.launch<OnlineBatchDetailActivity>(support.nextStarted(home, "the course"))
        support.tapRow(course, R.id.rv_course_tab_items, "Algebra")
        val content = support.launch<ContentActivity>(support.nextStarted(course, "the folder"))
        val files = content.findViewById<RecyclerView>(R.id.rv_course_tab_items)
        // The folder's three files arrive from the backend asynchronously; layOut needs them in
        // the adapter before it can create their row views.
        support.waitUntil("the folder's files") { files.adapter?.itemCount == 3 }
        offline.layOut(files)
        // Rows are looked up among the laid-out child views, so this only finds rows that the
        // layOut call above created.
        val row = { name: String -> files.children.first { it.findViewById<TextView>(R.id.tv_course_tab_item).text == name } }

        row("Quadratic equations notes.pdf").performClick()
        val viewer = support.nextStarted(content, "the PDF viewer")
        assertEquals(PdfViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer is handed a local path, and the file's %PDF header shows the document itself
        // was saved on the device.
        assertTrue(File(viewer.getStringExtra("PARAM_DOC_FILE")!!).readText().startsWith("%PDF"))
        row("Quadratic equations.mp4").performClick()
        // The wait ends once any entry in the media helper's downloads reaches STATE_COMPLETED.
        support.waitUntil("the video downloaded") { offline.app.mediaHelper.downloads.values.any { it.state == Download.STATE_COMPLETED } }

        // This reaches the list from the drawer rather than the deep link; allDownloads still
        // asserts exactly two items (the PDF and the video).
        val screen = allDownloads(support.launch(support.openDrawerItem(home, "Offline downloads")))
        val list = screen.findViewById<RecyclerView>(R.id.offline_download_files_recyclerview)
        support.waitUntil("both downloads") { list.adapter!!.itemCount == 2 }
        rowTitled(list, "Quadratic equations.mp4").itemView.performClick()
        // The server is closed before the player starts, so any playback below can only come from
        // files on the device.
        support.server.close()
        val player = support.launch<ExoPlayerActivity>(support.nextStarted(screen, "the player")).findViewById<PlayerView>(R.id.player_view).player!!
        assertEquals(offline.store.all().first { it.title == "Quadratic equations.mp4" }.url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The backend is gone: the video's playlist (four one-second segments) comes from the device.
        support.assertPlays(player)
        assertEquals(4000L, player.duration)
    }

    @Test
    fun listsTwoDownloadsAndDeletesOne() {
        val notes = offline.addDocument("doc-1", "Algebra notes")
        offline.addVideo("video-1", "Algebra: linear equations", 701)
        val screen = openDownloads()
        val list = screen.findViewById<RecyclerView>(R.id.offline_download_files_recyclerview)
        support.waitUntil("two downloads") { list.adapter!!.itemCount == 2 }
        // The header shows the count in parentheses, and it must track the list.
        assertEquals("(2)", screen.findViewById<TextView>(R.id.tv_count).text.toString())

        rowTitled(list, "Algebra notes").itemView.findViewById<android.view.View>(R.id.iv_offline_options).performClick()
        // Idling the main looper lets the options dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        support.waitUntil("one download left") { list.adapter!!.itemCount == 1 }
        assertEquals("(1)", screen.findViewById<TextView>(R.id.tv_count).text.toString())
        // Deleting the row must also remove the PDF from disk and drop it from the store, leaving
        // only video-1.
        assertFalse(File(notes.filePath).exists())
        assertEquals(listOf("video-1"), offline.store.all().map { it.id })
    }

    @Test
    fun opensAVideoInThePlayerAndADocumentInTheViewer() {
        offline.addDocument("doc-1", "Algebra notes")
        offline.addVideo("video-1", "Algebra: linear equations", 701)
        val screen = openDownloads()
        val list = screen.findViewById<RecyclerView>(R.id.offline_download_files_recyclerview)
        support.waitUntil("two downloads") { list.adapter!!.itemCount == 2 }

        rowTitled(list, "Algebra: linear equations").itemView.performClick()
        // Only the started intent's target class is checked; the player itself is not launched
        // here.
        val player = support.nextStarted(screen, "the player")
        assertEquals(ExoPlayerActivity::class.java.name, player.component!!.className)

        // The same screen is used for the second tap; nextStarted then yields the viewer intent.
        rowTitled(list, "Algebra notes").itemView.performClick()
        val viewer = support.nextStarted(screen, "the PDF viewer")
        assertEquals(PdfViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer must receive the stored filePath under PARAM_DOC_FILE.
        assertEquals(offline.store.all().first { it.id == "doc-1" }.filePath, viewer.getStringExtra("PARAM_DOC_FILE"))
    }

    @Test
    fun aDocumentWhoseFileIsGoneIsRemovedWhenTapped() {
        val notes = offline.addDocument("doc-1", "Algebra notes")
        offline.addDocument("doc-2", "Geometry notes")
        val screen = openDownloads()
        val list = screen.findViewById<RecyclerView>(R.id.offline_download_files_recyclerview)
        support.waitUntil("two downloads") { list.adapter!!.itemCount == 2 }

        // The file is deleted after the list has shown it, so the row is still there when it is
        // tapped.
        File(notes.filePath).delete()
        rowTitled(list, "Algebra notes").itemView.performClick()
        assertEquals(screen.getString(R.string.file_missing_error), ShadowToast.getTextOfLatestToast())
        support.waitUntil("the missing one removed") { list.adapter!!.itemCount == 1 }
        // The missing document must show the file_missing_error toast, leave the list and the
        // store, and start no activity.
        assertTrue(shadowOf(screen).nextStartedActivity == null)
        assertEquals(listOf("doc-2"), offline.store.all().map { it.id })
    }
}
