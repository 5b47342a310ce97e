/*
 * Tests deleting a tutor's online batch from its settings screen, which opens through the
 * SCREEN_ONLINE_BATCH_SETTINGS deep link with the batch code as paramOne. confirmDelete taps
 * delete and confirms in the ConfirmDialogFragment. One test deletes a real batch, sees the screen
 * close with its result code and checks on the server that the batch is gone; the other shows that
 * an unknown code leaves the screen open.
 */
package co.valmera.app.ui.common.videostore.batchdetail.settings

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.utils.DeepLinkHandler
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A tutor's online batch settings: reorder its tabs, or delete it. */
@RunWith(RobolectricTestRunner::class)
class OnlineBatchSettingsTest {

    private lateinit var support: AppTestSupport
    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /**
     * The !! fails the test if the deep link handler yields no intent for this screen.
     */
    private fun open(code: String): OnlineBatchSettingsActivity = support.launch(
        DeepLinkHandler.getDeeplinkIntent(app, DeeplinkModel().apply {
            screen = "SCREEN_ONLINE_BATCH_SETTINGS"
            paramOne = code
        })!!
    )

    private fun confirmDelete(screen: OnlineBatchSettingsActivity) {
        screen.findViewById<View>(R.id.ll_delete).performClick()
        // Showing a DialogFragment commits a fragment transaction on the main looper; idling it
        // first lets findFragmentByTag find the dialog instead of returning null.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun tutorDeletesABatch() {
        val screen = open("phy11")
        confirmDelete(screen)
        // After a successful delete the screen finishes itself and reports 70 as its result code.
        support.waitUntil("the screen closed") { screen.isFinishing }
        assertEquals(70, shadowOf(screen).resultCode)
        // Gone: deleting it again is refused.
        val again = runCatching {
            dataManager.api(co.valmera.app.ui.common.store.course.CourseApi::class.java)
                .deleteBatch(dataManager.bearer(), "phy11").subscribeOn(Schedulers.io()).blockingGet()
        }.exceptionOrNull()
        assertEquals("No such batch", co.valmera.app.data.network.retrofit.RetrofitException.from(again!!).errorMessage)
    }

    @Test
    fun deletingABatchThatIsGoneShowsWhyAndStays() {
        val screen = open("nosuch")
        confirmDelete(screen)
        // Waits for either outcome, closing or a shown dialog, so a wrong outcome fails on the
        // asserts below instead of timing out.
        support.waitUntil("the message") { screen.isFinishing || org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(!screen.isFinishing)
        // RESULT_CANCELED is what an activity reports when it never sets a result, so the screen
        // set none.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    companion object {
        const val TUTOR = "9876543210"
    }
}
