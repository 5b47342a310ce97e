/*
 * Drives the app's start under Robolectric against the test server in AppTestSupport: the splash,
 * one-time-code login, each role's home, deep and app links, pushes and dialogs. Most tests start
 * with app.logIn, which returns the home activity of the given class. The numbers ending 10, 11
 * and 12 log in as tutor, student and parent. nextStarted returns the next intent an activity
 * started, and waitUntil waits for a condition that is named by a label for its failure message.
 * The private helpers at the end find the batch-code dialog's field, find the activity behind a
 * dialog, and check a home's bottom tabs.
 */
package co.valmera.app.ui.common.splash

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.cloudmessaging.handle.FcmMessagingService
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.utils.dialog.InputDialogFragment
import co.valmera.app.ui.student.onboardingKyc.StudentKycActivity
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.backend.OrgSetup
import com.google.firebase.messaging.RemoteMessage
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's start: splash, login by one-time code, and the home of each role. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private lateinit var app: AppTestSupport

    @Before
    fun setUp() {
        app = AppTestSupport()
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun launcherReachesTheLoginScreen() {
        // setup() runs the splash through create, start and resume, so it can already start its
        // next screen.
        val splash = Robolectric.buildActivity(KSplashActivity::class.java, app.launcherIntent()).setup().get()
        val next = app.nextStarted(splash, "the login screen")
        assertEquals(LoginLandingActivity::class.java.name, next.component?.className)
    }

    @Test
    fun tutorLogsInWithTheCodeAndSeesTheTutorHome() {
        // The tutor's home must show exactly these four tabs, in this order.
        val home = app.logIn("9876543210", HomeActivity::class.java)
        assertTabs(home, "Home", "Batches", "Chats", "Profile")
    }

    @Test
    fun studentLogsInWithTheCodeAndSeesTheStudentHome() {
        val home = app.logIn("9876543211", StudentHomeActivity::class.java)
        assertTabs(home, "Home", "Batches", "Timetable", "Chats", "Profile")
    }

    @Test
    fun parentLogsInWithTheCodeAndSeesTheParentHome() {
        val home = app.logIn("9876543212", ParentHomeActivity::class.java)
        assertTabs(home, "Home", "Batches", "Timetable", "Profile")
    }

    @Test
    fun wrongCodeAndEmptyNumberAreRefused() {
        val login = app.openLoginStep()
        val error = login.findViewById<TextView>(R.id.tv_otp_error)

        // With the number field empty, send only shows check_entered_number. The server records no
        // code request.
        login.findViewById<Button>(R.id.btn_otp_send).performClick()
        assertEquals(login.getString(R.string.check_entered_number), error.text.toString())
        assertFalse(app.server.otpRequested())

        login.findViewById<EditText>(R.id.et_otp_login_id).setText("9876543210")
        login.findViewById<Button>(R.id.btn_otp_send).performClick()
        // The code section shows only after the server has answered the send.
        app.waitUntil("the code step") { login.findViewById<View>(R.id.ll_otp_code).visibility == View.VISIBLE }
        val code = app.server.lastOtpFor("9876543210")!!
        // Builds a code that cannot match the real one: add 1, wrap at 10000, pad to four digits.
        // For example "0042" becomes "0043", and "9999" becomes "0000".
        val wrong = ((code.toInt() + 1) % 10000).toString().padStart(4, '0')
        login.findViewById<EditText>(R.id.et_otp_code).setText(wrong)
        login.findViewById<Button>(R.id.btn_otp_verify).performClick()
        app.waitUntil("the refusal") { error.text.toString() == "Incorrect OTP, please try again" }
        // A refused code must leave the user logged out.
        assertFalse(app.dataManager().isUserLoggedIn)
    }

    @Test
    fun drawerItemOpensItsScreenThroughTheDeepLink() {
        val home = app.logIn("9876543210", HomeActivity::class.java)
        val opened = app.openDrawerItem(home, "Notifications")
        assertEquals(NotificationPanelActivity::class.java.name, opened.component?.className)
    }

    @Test
    fun tutorStartsAChatFromTheChatsTab() {
        val home = app.logIn("9876543210", HomeActivity::class.java)
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        // Index 2 is Chats only when there are four tabs, so the test waits for all of them.
        app.waitUntil("the bottom tabs") { tabs.menu.size() == 4 }
        tabs.selectedItemId = tabs.menu.getItem(2).itemId
        // add is a var so the polling lambda can set it. The chats fragment and its view exist
        // only after the tab is selected, so they are looked up again on each poll.
        var add: View? = null
        app.waitUntil("the chats tab's add button") {
            add = home.supportFragmentManager.fragments.filterIsInstance<ChatsListFragment>().firstOrNull()
                ?.view?.findViewById<View>(R.id.fab_home_list)
            add?.visibility == View.VISIBLE
        }
        // Taps add, then the first item of the dialog that opens, which should start the recipient
        // picker.
        add!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val picker = app.nextStarted(home, "the recipient picker")
        assertEquals(SelectRecipientActivity::class.java.name, picker.component?.className)
    }

    @Test
    fun guestExploresTheAppFromTheLoginScreen() {
        val splash = Robolectric.buildActivity(KSplashActivity::class.java, app.launcherIntent()).setup().get()
        val landing = app.launch<LoginLandingActivity>(app.nextStarted(splash, "the login screen"))
        val explore = landing.findViewById<Button>(R.id.btn_explore_app)
        // The guest's way in, the explore button, must be visible on the landing screen.
        assertEquals(View.VISIBLE, explore.visibility)
        explore.performClick()
        val next = app.nextStarted(landing, "the guest's home")
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // A guest's home has only Store and Profile.
        assertTabs(app.launch<HomeActivity>(next), "Store", "Profile")
    }

    @Test
    fun studentAsksToJoinABatchFromTheBatchesTabAndIsToldWhenAskingAgain() {
        val home = app.logIn("9876543211", StudentHomeActivity::class.java)
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        // The student has five tabs. The tab selected first is kept as the home tab to compare
        // against later.
        app.waitUntil("the bottom tabs") { tabs.menu.size() == 5 }
        val homeTab = tabs.selectedItemId
        val add = home.findViewById<View>(R.id.student_add_batch_btn)
        // Index 1 is Batches. The tab's view is clicked, the add button is awaited, and the code
        // is typed into the dialog that opens.
        fun askToJoin(code: String) {
            tabs.findViewById<View>(tabs.menu.getItem(1).itemId).performClick()
            app.waitUntil("the add button") { add.visibility == View.VISIBLE }
            add.performClick()
            enterBatchCode(home, code)
        }
        askToJoin("chem12")
        // A request that is accepted sends the student back to the home tab.
        app.waitUntil("the request sent, back on the home tab") { tabs.selectedItemId == homeTab }
        askToJoin("chem12")
        // Asking again for the same batch gives a toast that names the batch.
        app.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "You have already asked to join Chemistry 12" }
    }

    @Test
    fun joinBatchLinkOpensTheDialogWhichAsksAgainForAnUnknownCode() {
        val home = app.logIn("9876543211", StudentHomeActivity::class.java)
        // openDeeplink must return true for the join-batch screen, and it opens the batch-code
        // dialog.
        assertTrue(DeepLinkHandler.openDeeplink(home, DeeplinkModel().apply { screen = "SCREEN_JOIN_BATCH" }))
        enterBatchCode(home, "nosuch")
        // After an unknown code the dialog opens again with that code still typed in.
        app.waitUntil("the dialog again, with the code") { batchCodeField(home)?.text?.toString() == "nosuch" }
    }

    @Test
    fun batchRequestAppLinkOpensTheLoginLandingThenTheBatchCodeDialog() {
        app.logIn("9876543211", StudentHomeActivity::class.java)
        // The manifest must route this app link to LoginLandingActivity. logIn runs first so that
        // a session exists when the landing screen handles the link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/valmera/br/chem12")).addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)
        assertEquals(LoginLandingActivity::class.java.name, handler?.activityInfo?.name)

        val landing = Robolectric.buildActivity(LoginLandingActivity::class.java, link).setup().get()
        var next = app.nextStarted(landing, "the home")
        // Skips started intents until one carries the OPEN_BATCH_REQUEST extra.
        while (!next.hasExtra("OPEN_BATCH_REQUEST")) next = app.nextStarted(landing, "the home with the request")
        val home = app.launch<StudentHomeActivity>(next)
        // The dialog is prefilled with "chem12", the link's last path segment.
        app.waitUntil("the batch code dialog, with the link's code") { batchCodeField(home)?.text?.toString() == "chem12" }
    }

    @Test
    fun bellShowsUnreadNotificationsUntilThePanelIsOpened() {
        val home = app.logIn("9876543210", HomeActivity::class.java)
        val bell = home.findViewById<ImageView>(R.id.iv_notification)
        app.waitUntil("the bell with unread notifications") {
            // Compares the resource the bell's drawable was created from.
            bell.visibility == View.VISIBLE && shadowOf(bell.drawable).createdFromResId == R.drawable.ic_notification_bell_new
        }
        bell.performClick()
        assertEquals(NotificationPanelActivity::class.java.name, app.nextStarted(home, "the panel").component?.className)
        // Once the panel has opened, the bell goes back to the plain icon.
        app.waitUntil("the plain bell") { shadowOf(bell.drawable).createdFromResId == R.drawable.ic_notification_bell }
    }

    @Test
    fun forcedUpdateIsAskedOnTheHomeAndOpensTheStoreListing() {
        // The server's released version is set before login, so the home's version check runs
        // against it.
        OrgSetup.releaseAppVersion(app.server, "1.5.0", "1.5.0")
        val context = RuntimeEnvironment.getApplication()
        // The store listing address is app_link_header followed by the package name. Only its data
        // is compared further down.
        val listing = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_link_header) + context.packageName))
        val store = ComponentName("com.android.vending", "StoreListing")
        shadowOf(context.packageManager).addActivityIfNotPresent(store)
        shadowOf(context.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            addDataAuthority("play.google.com", null)
        })
        val home = app.logIn("9876543210", HomeActivity::class.java)
        var dialog: AlertDialog? = null
        app.waitUntil("the update dialog on the home") {
            // Other dialogs may be shown too, so only a dialog that is showing and belongs to this
            // home counts.
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && ownerOf(it) === home }
            dialog != null
        }
        // The update dialog cannot be dismissed.
        assertFalse(shadowOf(dialog!!).isCancelable)
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.waitUntil("the store listing") {
            // Drains the home's started intents; generateSequence stops at the first null. The
            // test passes once any of them views the listing.
            generateSequence { shadowOf(home).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.data == listing.data }
        }
    }

    @Test
    fun sessionExpiredPushTakesTheOpenScreenBackToTheLogin() {
        val home = app.logIn("9876543210", HomeActivity::class.java)
        // Delivers a NOTICE push with authenticated "0" straight to the messaging service.
        Robolectric.setupService(FcmMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("valmera@fcm.googleapis.com").setData(mapOf("type" to "NOTICE", "authenticated" to "0")).build()
        )
        assertEquals(LoginLandingActivity::class.java.name, app.nextStarted(home, "the login screen").component?.className)
        // The push also logs the user out.
        assertFalse(app.dataManager().isUserLoggedIn)
    }

    @Test
    fun orgsSurveyOpensOnTheStudentsHome() {
        // The survey is turned on before login, so the student's home starts it with survey id
        // "onboarding".
        OrgSetup.turnOnSurvey(app.server)
        val home = app.logIn("9876543211", StudentHomeActivity::class.java)
        val survey = app.nextStarted(home, "the survey")
        assertEquals(StudentKycActivity::class.java.name, survey.component?.className)
        assertEquals("onboarding", survey.getStringExtra("PARAM_SURVEY_ID"))
    }

    /**
     * Finds the batch-code dialog by its tag and returns its text field. The result is null while
     * no such dialog is shown.
     */
    private fun batchCodeField(home: StudentHomeActivity): EditText? =
        (home.supportFragmentManager.findFragmentByTag(InputDialogFragment.TAG) as? InputDialogFragment)
            ?.view?.findViewById(R.id.et_input_dialog_text)

    /** Types a code in the batch-code dialog once it shows, and taps OK. */
    private fun enterBatchCode(home: StudentHomeActivity, code: String) {
        // An empty field marks a freshly opened dialog, so the code is not typed into one still
        // closing.
        app.waitUntil("the batch code dialog") { batchCodeField(home)?.text?.isEmpty() == true }
        batchCodeField(home)!!.setText(code)
        (batchCodeField(home)!!.rootView.findViewById<Button>(R.id.btn_input_dialog_positive)).performClick()
    }

    /** The screen a dialog was made for. */
    private fun ownerOf(dialog: AlertDialog): Context {
        // Unwraps ContextWrapper bases until it reaches an Activity or a context that is not a
        // wrapper. A dialog's context is usually a theme wrapper around its activity.
        var context = dialog.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        return context
    }

    /** The home shows these tabs, and each opens without an error. */
    private fun assertTabs(home: Activity, vararg titles: String) {
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        // Waits until the tab count matches, because the menu fills in asynchronously.
        app.waitUntil("the bottom tabs") { tabs.menu.size() == titles.size }
        assertEquals(titles.toList(), (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() })
        assertTrue(app.dataManager().isUserLoggedIn)
        // Clicks every tab in turn, then idles the main looper 50 times with 20 ms sleeps, about a
        // second, so that the tab's loads finish.
        for (i in 0 until tabs.menu.size()) {
            tabs.findViewById<View>(tabs.menu.getItem(i).itemId).performClick()
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        // Any toast at all during the tab walk counts as an error.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
