/*
 * Tests what PdfDownloadListener does when a course document's download succeeds or fails, using
 * the offline store from OfflineTestSupport. The listener is built directly from an
 * OfflineDownloadActivity as its screen, the notes content, a ContentHost whose presenter writes
 * to that store, and the attachment. The test calls its callbacks itself rather than running a
 * real download. Each outcome is checked through the toast, the store's contents and the Intent
 * the screen starts next.
 */
package co.valmera.app.ui.attachment.download

import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.OfflineTestSupport
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.utils.AppConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfDownloadListenerTest {

    private lateinit var support: AppTestSupport
    private lateinit var offline: OfflineTestSupport
    /** The screen the download was started from. */
    private lateinit var screen: OfflineDownloadActivity

    /** The course folder whose attachment is downloaded. */
    private val host = object : ContentHost {
        // Lazy because property initializers run when the test instance is built, before setUp
        // assigns the lateinit offline; the presenter is created on first use, when offline is
        // ready.
        override val presenter by lazy { ContentDownloadPresenter(offline.store) }
        // Container id 41 matches the notes' courseId.
        override fun getContainerId() = 41
    }

    private val notes = ContentBaseModel().apply {
        id = 801
        courseId = 41
        name = "Algebra notes"
        description = "Chapter 1"
        url = "http://127.0.0.1/documents/801.pdf"
        // Allows the PDF to be downloaded for use outside the app.
        isAllowOutSideAppPdfDownload = AppConstants.YesNo.YES.value
    }
    /**
     * The attachment points at the same document URL as the notes.
     */
    private val attachment = Attachment().apply { url = "http://127.0.0.1/documents/801.pdf" }

    @Before
    fun setUp() {
        support = AppTestSupport()
        offline = OfflineTestSupport(support)
        offline.signIn()
        // A real activity is needed so toasts show and started activities can be read from its
        // shadow.
        screen = Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = support.close()

    @Test
    fun aDownloadedAttachmentIsMarkedDownloadedAndOpened() {
        // Writes a small PDF-shaped file under filesDir, so the path handed to onDownloadSuccess
        // exists on disk.
        val file = File(offline.app.filesDir, "documents/801.pdf").apply {
            parentFile!!.mkdirs()
            writeText("%PDF-1.4\n%%EOF\n")
        }
        PdfDownloadListener(screen, notes, host, attachment).onDownloadSuccess(file.path)

        assertEquals(offline.app.getString(R.string.file_successfully_downloaded_msg), ShadowToast.getTextOfLatestToast())
        // The listener updates the status on the same notes instance it was given; the test
        // expects it to be 3.
        assertEquals(3, notes.status)
        // single fails the test unless exactly one record was stored.
        val kept = offline.store.all().single()
        assertEquals(file.path, kept.filePath)
        // The stored type is the DOCUMENT content type's value as a string.
        assertEquals(AppConstants.ContentType.DOCUMENT.value.toString(), kept.type)
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(file.path, viewer.getStringExtra("PARAM_DOC_FILE"))
        assertEquals("Algebra notes", viewer.getStringExtra("PARAM_DOC_NAME"))
    }

    @Test
    fun aFailedDownloadOpensTheDocumentOnlineAndKeepsNothing() {
        // On failure nothing is stored and the listener falls back to opening the attachment's URL
        // online.
        PdfDownloadListener(screen, notes, host, attachment).onDownloadFailed("timeout")

        assertEquals(offline.app.getString(R.string.downloading_failed_try_again), ShadowToast.getTextOfLatestToast())
        assertTrue(offline.store.all().isEmpty())
        assertEquals(attachment.url, shadowOf(screen).nextStartedActivity.getStringExtra("PARAM_DOC_URL"))
    }
}
