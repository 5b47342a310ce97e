package co.valmera.app.ui.tutor.batchdetails.students

import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.shared.batch.list.HomeListsApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RequestedStudentsActivityTest {

    private lateinit var support: AppTestSupport
    private lateinit var dataManager: DataManager

    @Before
    fun signInAsTutor() {
        support = AppTestSupport()
        dataManager = (RuntimeEnvironment.getApplication() as ValmeraApplication).appComponent.dataManager()
        dataManager.requestOtp("9876543210", false).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    private fun open(batchCode: String): RequestedStudentsActivity = support.launch(
        Intent(RuntimeEnvironment.getApplication(), RequestedStudentsActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", batchCode)
            .putExtra("PARAM_BATCH_NAME", "Physics 11")
            .putExtra("PARAM_BATCH_ID", 2)
            .putExtra("PARAM_BATCH_OWNER_ID", 1)
    )

    private fun shownNames(activity: RequestedStudentsActivity): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val list = activity.findViewById<RecyclerView>(R.id.rv_home_list) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_home_row_title).text.toString() }
    }

    private fun requested(batchCode: String) = dataManager.api(HomeListsApi::class.java)
        .batchStudents(dataManager.bearer(), batchCode, null, "requested", null).blockingGet().data.orEmpty()

    @Test
    fun showsTheRequestsAndAcceptsThemAll() {
        val screen = open("phy11")
        support.waitUntil("the two requests") { shownNames(screen) == listOf("Nisha Student", "Tara Student") }
        assertEquals("Join requests (2)", screen.findViewById<TextView>(R.id.tv_join_request).text.toString())
        val acceptAll = screen.findViewById<TextView>(R.id.tv_accept_all)
        assertEquals(View.VISIBLE, acceptAll.visibility)

        acceptAll.performClick()
        clickButton(ShadowDialog.getLatestDialog(), "Accept all")

        support.waitUntil("the emptied list") { requested("phy11").isEmpty() && acceptAll.visibility == View.GONE }
        assertEquals("Join requests", screen.findViewById<TextView>(R.id.tv_join_request).text.toString())
    }

    private fun clickButton(dialog: Dialog, text: String) {
        val buttons = ArrayList<View>()
        dialog.window!!.decorView.findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT)
        buttons.filterIsInstance<Button>().single().performClick()
    }

    @Test
    fun searchNarrowsTheRequestsAndTheDialogMustBeAnswered() {
        val screen = open("phy11")
        support.waitUntil("the two requests") { shownNames(screen).size == 2 }
        val search = screen.findViewById<SearchView>(R.id.search_view)
        search.isIconified = false
        search.setQuery("tara", false)
        support.waitUntil("one match", 5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            shownNames(screen) == listOf("Tara Student")
        }

        screen.findViewById<TextView>(R.id.tv_accept_all).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        assertEquals(2, requested("phy11").size)
    }
}
