/*
 * Covers the path of a notification from a tutor's composer to students' panels. The composer
 * CreateNotificationsActivity is reached from the notifications panel, from a web link or from an
 * edit row. Its recipient and landing pickers are launched from the intents it starts, and their
 * results are handed back by receiveResult. With no image ready, Send starts
 * AttachmentUploadService and closes the composer, and the test runs that service itself until it
 * stops. Results are read from the server: the tutor's sent list through NotificationsApi, and
 * each student's panel through HomeShellApi with a bearer got by signing that student in.
 */
package co.valmera.app.ui.common.notifications.create

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.helpers.pickers.DatePickerFragment
import co.valmera.app.ui.common.helpers.pickers.TimePickerFragment
import co.valmera.app.ui.common.homeshell.HomeShellApi
import co.valmera.app.ui.common.homeshell.NotificationItem
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.utils.DateUtils
import co.valmera.app.utils.DeepLinkHandler
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CreateNotificationsActivityTest {

    private lateinit var support: AppTestSupport
    /**
     * Set in setUp without signing in; each test signs in through signIn, logIn or phoneOf, as its
     * path needs.
     */
    private lateinit var dataManager: DataManager

    @Before
    fun setUp() {
        support = AppTestSupport()
        dataManager = support.dataManager()
    }

    /**
     * Stores the tutor's session in dataManager, so dataManager.bearer() afterwards belongs to the
     * tutor.
     */
    private fun signIn() {
        dataManager.requestOtp(TUTOR, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(TUTOR, false, support.server.lastOtpFor(TUTOR)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** The user signs in with the code the stand-in sends, on a phone other than this app's: that session's bearer. */
    private fun phoneOf(mobile: String): String {
        // Calls apiService directly instead of DataManager's requestOtp and verifyOtp. The same
        // JsonObject is sent twice, with otp added the second time.
        val login = JsonObject().apply { addProperty("mobile", mobile) }
        dataManager.apiService.requestOtp(login).subscribeOn(Schedulers.io()).blockingGet()
        login.addProperty("otp", support.server.lastOtpFor(mobile))
        // The token is read from data.token of the reply and prefixed with "Bearer " to serve as
        // the authorization value.
        return "Bearer " + dataManager.apiService.verifyOtp(login).subscribeOn(Schedulers.io()).blockingGet().getAsJsonObject("data").get("token").asString
    }

    /** The notifications panel of the phone with this bearer, newest first. */
    private fun panelOf(bearer: String): List<NotificationItem> =
        dataManager.api(HomeShellApi::class.java).notifications(bearer, 1, 20).subscribeOn(Schedulers.io()).blockingGet().data!!.items!!

    @After
    fun tearDown() = support.close()

    private fun api() = dataManager.api(NotificationsApi::class.java)

    /**
     * The tutor's sent notifications, newest first. The list starts with one existing entry, so a
     * single new send makes its size 2.
     */
    private fun sent(): List<NotificationData> = api().list(dataManager.bearer()).subscribeOn(Schedulers.io()).blockingGet().data!!

    /** The composer as the tutor opens it: drawer's Notifications (this panel), then "Send a notification". */
    private fun openComposer(
        panel: NotificationPanelActivity = support.launch(
            DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), DeeplinkModel().apply { screen = "SCREEN_NOTIFICATIONS" })!!
        )
    ): CreateNotificationsActivity {
        // The panel's action button starts the composer, and the intent it started is launched to
        // get the composer itself.
        panel.findViewById<android.view.View>(R.id.btn_shell_list_action).performClick()
        return support.launch(support.nextStarted(panel, "the composer"))
    }

    /** Opens a picker the composer starts, lets [pick] choose on it, and hands its answer back. */
    private fun <T : Activity> pickOn(composer: CreateNotificationsActivity, tap: Int, what: String, pick: (ListView) -> Unit) {
        // tap is the composer row that starts picker T, and what names the wait in failure
        // messages.
        composer.findViewById<android.view.View>(tap).performClick()
        val request = support.nextStarted(composer, what)
        val picker = support.launch<T>(request)
        val list = picker.findViewById<ListView>(R.id.lv_shell_list)
        // Rows come from the server, so the helper waits for at least two before pick runs.
        support.waitUntil(what) { list.adapter != null && list.adapter.count >= 2 }
        pick(list)
        val answer = shadowOf(picker)
        // pick must leave the picker answering RESULT_OK; only then is its answer handed to the
        // composer as the activity result.
        assertEquals(Activity.RESULT_OK, answer.resultCode)
        shadowOf(composer).receiveResult(request, answer.resultCode, answer.resultIntent)
    }

    private fun tick(list: ListView, position: Int) {
        // Gives the click listener a row view built by the adapter instead of null, and the
        // position doubles as the row id.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /** Picks the rows of these batches (1 is Maths 10, after "All app downloads") and the second landing screen, the course store. */
    private fun pickBatchesAndLanding(composer: CreateNotificationsActivity, vararg rows: Int) {
        pickOn<NotificationRecipientsActivity>(composer, R.id.ll_select_recipients, "the recipients") { list ->
            assertTrue(list.adapter.getItem(1).toString().startsWith("Maths 10"))
            // Each given row is ticked in turn, then the recipients screen's own action button
            // sends the picks back.
            rows.forEach { tick(list, it) }
            list.rootView.findViewById<android.view.View>(R.id.btn_shell_list_action).performClick()
        }
        // A single click on landing row 1 must answer the picker, since no Done button is pressed
        // before pickOn checks the result.
        pickOn<LandingActivity>(composer, R.id.llLandingContainer, "the landing screens") { list ->
            list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        }
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Picks the day, then the time, in the two pickers the composer's schedule row opens. */
    private fun pickTime(composer: CreateNotificationsActivity, at: Calendar) {
        // The schedule row opens the date dialog first; the time dialog follows once the date is
        // confirmed, and each is found as a fragment by its TAG.
        composer.findViewById<View>(R.id.ll_btn_schedule_later).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ((composer.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment).dialog as DatePickerDialog).apply {
            updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        ((composer.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).dialog as TimePickerDialog).apply {
            updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps Send (or Schedule): with no image ready the service sends it after the screen has closed, here until it is done. */
    private fun save(composer: CreateNotificationsActivity) {
        // b_done is Send or Schedule; with no image ready it starts the upload service and closes
        // the composer in the same tap.
        composer.findViewById<View>(R.id.b_done).performClick()
        val send = shadowOf(composer).nextStartedService
        assertEquals(AttachmentUploadService::class.java.name, send.component!!.className)
        assertTrue(composer.isFinishing)
        // Robolectric only records a started service, so the test creates one with the recorded
        // intent and delivers a single start command.
        val service = Robolectric.buildService(AttachmentUploadService::class.java, send).create().startCommand(0, 1).get()
        // The send is complete once the service has stopped itself.
        support.waitUntil("the notification sent") { shadowOf(service).isStoppedBySelf }
    }

    /** The rows the tutor's panel offers for editing, above the received ones: title, then time and text. */
    private fun offered(list: ListView): List<String> = (0 until list.headerViewsCount).map { position ->
        list.adapter.getView(position, null, list).let {
            // Header views hold the editable rows. text1 is the title and text2 holds the time and
            // text, so each entry reads title, newline, then the rest.
            it.findViewById<TextView>(android.R.id.text1).text.toString() + "\n" + it.findViewById<TextView>(android.R.id.text2).text
        }
    }

    @Test
    fun tutorSendsNotificationToTwoBatchesAndTheirStudentsFindIt() {
        // logIn opens the tutor's home screen, and the drawer's Notifications item opens the panel
        // the composer is reached from.
        val home = support.logIn(TUTOR, HomeActivity::class.java)
        val composer = openComposer(support.launch(support.openDrawerItem(home, "Notifications")))
        type(composer, R.id.et_notification_title, "Test on Monday")
        type(composer, R.id.et_notification_text, "Chapters 3 and 4.")
        pickBatchesAndLanding(composer, 1, 2)
        save(composer)

        val stored = sent().first()
        // The title is stored in the type field, the same field the notificationType key fills in
        // body().
        assertEquals("Test on Monday", stored.type)
        assertEquals("Chapters 3 and 4.", stored.message)
        assertEquals("2 Batch(s)", stored.recipients)
        assertEquals(3, stored.recipientCount) // students 2, 201 and 202
        // The landing pick is stored in the edit deep link, which names SCREEN_STORE.
        assertTrue(stored.getDeeplinkForEdit()!!.contains("SCREEN_STORE"))

        // Ravi and Nisha, of Maths 10, each find it on their phones, unread, opening the course store.
        for (student in listOf(RAVI, NISHA)) {
            // Each student signs in separately, and the newest entry in that student's panel must
            // be this notification.
            val newest = panelOf(phoneOf(student)).first()
            assertEquals("Test on Monday", newest.title)
            assertEquals("Chapters 3 and 4.", newest.body)
            assertEquals("SCREEN_STORE", newest.deeplink!!.screen)
            // The notification must arrive unread.
            assertTrue(!newest.seen)
        }
    }

    @Test
    fun aScheduledNotificationReachesTheStudentsPanelOnceDue() {
        // The tutor's bearer from a separate sign-in; this notification is created through the
        // API, not the composer.
        val tutor = phoneOf(TUTOR)
        // Due six seconds from now, soon enough for the test to wait for it.
        val due = System.currentTimeMillis() + 6_000
        api().create(tutor, body("Holiday tomorrow", 0, "math10").apply {
            addProperty("scheduledAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(Date(due)))
            addProperty("deeplinkForEdit", """{"screenName":"Course store","screen":"SCREEN_STORE"}""")
        }).subscribeOn(Schedulers.io()).blockingGet()
        val ravi = phoneOf(RAVI)
        // Before it is due, nothing reaches the student's panel.
        assertTrue(panelOf(ravi).none { it.title == "Holiday tomorrow" })

        // Polls the clock until the due time; the 20_000 allowance covers the 6_000 ms delay.
        support.waitUntil("its time", 20_000) { System.currentTimeMillis() >= due }
        // Nisha opens the app: the bell shows a new notification, the panel lists it and it opens the course store.
        val home = support.logIn(NISHA, StudentHomeActivity::class.java)
        val bell = home.findViewById<ImageView>(R.id.iv_notification)
        support.waitUntil("the bell with the new notification") {
            // The bell's drawable changes to the new-notification bell; createdFromResId tells
            // which resource the shown drawable came from.
            bell.drawable != null && shadowOf(bell.drawable).createdFromResId == R.drawable.ic_notification_bell_new
        }
        bell.performClick()
        val panel = support.launch<NotificationPanelActivity>(support.nextStarted(home, "the panel"))
        val list = panel.findViewById<ListView>(R.id.lv_shell_list)
        support.waitUntil("the notification listed") { list.adapter.count > 0 }
        assertEquals("Holiday tomorrow", (list.adapter.getItem(0) as NotificationItem).title)
        // Tapping the row follows its deep link to the course store.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals(CourseListingActivity::class.java.name, support.nextStarted(panel, "the course store").component?.className)
        // The other student gets it too, now as the newest entry.
        assertEquals("Holiday tomorrow", panelOf(ravi).first().title)
    }

    @Test
    fun titleOfTwoCharactersIsRefused() {
        signIn()
        val composer = openComposer()
        // Two characters, one below the minimum that enter_title_min_3_char asks for.
        type(composer, R.id.et_notification_title, "Hi")
        pickBatchesAndLanding(composer, 1, 2)
        composer.findViewById<android.view.View>(R.id.b_done).performClick()

        assertEquals(composer.getString(R.string.enter_title_min_3_char), ShadowToast.getTextOfLatestToast())
        // Refused before sending: no service is started and the sent list still holds only its one
        // existing entry.
        assertNull(shadowOf(composer).nextStartedService)
        assertEquals(1, sent().size)
    }

    @Test
    fun linkPrefillsTitleAndText() {
        signIn()
        // The last two path segments of a notification/create link fill the title and text, with
        // %20 decoded to spaces.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/notification/create/Fees%20due/Pay%20by%20the%205th"))
            .setClass(RuntimeEnvironment.getApplication(), CreateNotificationsActivity::class.java)
        val composer = support.launch<CreateNotificationsActivity>(link)
        assertEquals("Fees due", composer.findViewById<EditText>(R.id.et_notification_title).text.toString())
        assertEquals("Pay by the 5th", composer.findViewById<EditText>(R.id.et_notification_text).text.toString())
    }

    @Test
    fun theUploadChoiceClosesWhenTheComposerIsMadeAnew() {
        signIn()
        val panel = support.launch<NotificationPanelActivity>(
            DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), DeeplinkModel().apply { screen = "SCREEN_NOTIFICATIONS" })!!
        )
        panel.findViewById<View>(R.id.btn_shell_list_action).performClick()
        // Built through a controller so the same composer can be recreated later in the test.
        val controller = Robolectric.buildActivity(CreateNotificationsActivity::class.java, support.nextStarted(panel, "the composer")).setup()
        controller.get().findViewById<View>(R.id.iv_add_attachment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The attachment button shows a sheet tagged "Select Upload Type".
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("Select Upload Type") != null)

        // As a turn of the phone does: the sheet's options and whom it tells stay with the old screen.
        val composer = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The recreated composer must come back without that sheet.
        assertNull(composer.supportFragmentManager.findFragmentByTag("Select Upload Type"))
    }

    @Test
    fun linkWithAnImageAttachesAndSendsThatImage() {
        signIn()
        val image = "https://cdn.valmera.app/banners/fees.png"
        // Uri.encode escapes the image URL's slashes, so the whole URL travels as one path segment
        // after the title and text.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://valmera.app/notification/create/Fees%20due/Pay%20by%20the%205th/" + Uri.encode(image)))
            .setClass(RuntimeEnvironment.getApplication(), CreateNotificationsActivity::class.java)
        val composer = support.launch<CreateNotificationsActivity>(link)
        // The attachment row shows the image's file name, the last part of its URL.
        assertEquals("fees.png", composer.findViewById<TextView>(R.id.tv_attachment).text.toString())
        pickBatchesAndLanding(composer, 1)
        // Tapped directly instead of through save(): with the image already in place no upload
        // service is started, so the test polls the sent list.
        composer.findViewById<View>(R.id.b_done).performClick()

        support.waitUntil("the notification sent") { sent().size == 2 }
        assertEquals(image to "fees.png", sent().first().let { it.imageUrl to it.imageName })
    }

    @Test
    fun leavingTheRecipientPickerWithoutDoneKeepsTheRecipients() {
        signIn()
        val composer = openComposer()
        type(composer, R.id.et_notification_title, "Test on Monday")
        type(composer, R.id.et_notification_text, "Chapters 3 and 4.")
        pickBatchesAndLanding(composer, 1)
        // Reopens the recipient picker and hands back RESULT_CANCELED with no intent, as leaving
        // with back does.
        composer.findViewById<View>(R.id.ll_select_recipients).performClick()
        shadowOf(composer).receiveResult(support.nextStarted(composer, "the recipients"), Activity.RESULT_CANCELED, null)
        save(composer)

        // The cancelled visit keeps the one batch picked before it.
        assertEquals("1 Batch(s)", sent().first().recipients)
    }

    @Test
    fun editingANotificationWithAnImageSendsTheEditAndKeepsTheImage() {
        signIn()
        // Three hours ahead keeps the notification still to go out, so the panel offers it for
        // editing.
        val later = Date(System.currentTimeMillis() + 3 * 3_600_000L)
        api().create(dataManager.bearer(), body("Fees due", 0, "math10").apply {
            addProperty("scheduledAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(later))
            addProperty("deeplinkForEdit", """{"screenName":"Course store","screen":"SCREEN_STORE"}""")
            addProperty("imageUrl", "https://cdn.valmera.app/banners/fees.png")
            addProperty("imageName", "fees.png")
        }).subscribeOn(Schedulers.io()).blockingGet()
        val panel = support.launch<NotificationPanelActivity>(
            DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), DeeplinkModel().apply { screen = "SCREEN_NOTIFICATIONS" })!!
        )
        val list = panel.findViewById<ListView>(R.id.lv_shell_list)
        // One header row, this scheduled notification, shows once the panel has loaded.
        support.waitUntil("the scheduled notification") { list.headerViewsCount == 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val editor = support.launch<CreateNotificationsActivity>(support.nextStarted(panel, "the composer with the notification"))
        type(editor, R.id.et_notification_text, "Pay by the 10th.")
        // Sent without save(), since an image is attached, so the test waits on the server's sent
        // list.
        editor.findViewById<View>(R.id.b_done).performClick()

        support.waitUntil("the edit sent") { sent().first().message == "Pay by the 10th." }
        // The edit keeps the image URL and name given at creation.
        assertEquals("https://cdn.valmera.app/banners/fees.png" to "fees.png", sent().first().let { it.imageUrl to it.imageName })
    }

    /**
     * Request body for direct API calls. The title goes under notificationType and the text is
     * always 200 x's. sms 1 also sends SMS, scheduledAt is empty unless a test replaces it, and
     * each batch id is added to batchIdArr.
     */
    private fun body(title: String, sms: Int, vararg batches: String) = JsonObject().apply {
        addProperty("notificationType", title)
        addProperty("notificationText", "x".repeat(200))
        addProperty("sendSMS", sms)
        addProperty("scheduledAt", "")
        add("batchIdArr", JsonArray().apply { batches.forEach { add(it) } })
    }

    /**
     * Runs call and returns the server's message if it fails, or null if it succeeds.
     * RetrofitException.from turns whatever was thrown into one carrying errorMessage.
     */
    private fun refusal(call: () -> Any): String? = runCatching { call() }.exceptionOrNull()?.let { RetrofitException.from(it).errorMessage }

    @Test
    fun smsIsChargedPerRecipientAndRefusedBeyondTheCredits() {
        signIn()
        // 200 characters are 2 SMS each: 2 students of Maths 10 take 4 of the 120 credits.
        val count = api().smsCount(dataManager.bearer(), JsonObject().apply { addProperty("text", "x".repeat(200)) })
            .subscribeOn(Schedulers.io()).blockingGet().data!!
        // smsCount reports how many SMS one message of this text takes, and infoMessageList
        // carries the credits left.
        assertEquals(2, count.smsLength)
        assertTrue(count.infoMessageList!!.contains("You have 120 SMS left."))
        // One send with SMS on to batch math10 uses 4 credits, leaving 116; it becomes the second
        // entry in the sent list.
        api().create(dataManager.bearer(), body("Reminder", 1, "math10")).subscribeOn(Schedulers.io()).blockingGet()
        assertEquals(2, sent().size)

        // Twenty-nine more sends make 30 in all, and 30 × 4 = 120 uses every credit.
        repeat(29) { api().create(dataManager.bearer(), body("Reminder", 1, "math10")).subscribeOn(Schedulers.io()).blockingGet() }
        // The 31st send would need 4 credits when none remain, so it is refused with this message.
        assertEquals("Not enough SMS credits: recharge to send this as SMS",
            refusal { api().create(dataManager.bearer(), body("Reminder", 1, "math10")).subscribeOn(Schedulers.io()).blockingGet() })
        // A body with no batches is refused with its own message.
        assertEquals("Select at least one recipient", refusal { api().create(dataManager.bearer(), body("Reminder", 0)).subscribeOn(Schedulers.io()).blockingGet() })
    }

    @Test
    fun tutorEditsAScheduledNotificationFromThePanelAndItsStudentsGetTheEdit() {
        val home = support.logIn(TUTOR, HomeActivity::class.java)
        // Three hours ahead, so both notifications stay unsent for the whole test.
        val later = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 3) }
        // Each title gets its own composer, sent to batch row 1 and scheduled for the same time.
        for (title in listOf(RETEST, "Fees due")) {
            val composer = openComposer(support.launch(support.openDrawerItem(home, "Notifications")))
            type(composer, R.id.et_notification_title, title)
            type(composer, R.id.et_notification_text, "Chapters 3 and 4.")
            pickBatchesAndLanding(composer, 1)
            // Turns scheduling on; pickTime then sets the moment.
            composer.findViewById<View>(R.id.sw_later_schedule).performClick()
            pickTime(composer, later)
            save(composer)
        }

        // The panel offers the two still to go out, newest first; the one sent on Friday is not offered.
        val panel = support.launch<NotificationPanelActivity>(support.openDrawerItem(home, "Notifications"))
        val list = panel.findViewById<ListView>(R.id.lv_shell_list)
        support.waitUntil("the scheduled notifications") { list.headerViewsCount == 2 }
        val goesOut = "Goes out " + DateUtils.formatDateTime(later.timeInMillis)
        // Both share one time, so the newer one, Fees due, comes first. Each row reads the title,
        // "Goes out" with the formatted time, then the text.
        assertEquals(listOf("Fees due\n$goesOut\nChapters 3 and 4.", "$RETEST\n$goesOut\nChapters 3 and 4."), offered(list))

        // Row 1 is the older RETEST notification.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        val request = support.nextStarted(panel, "the composer with the notification")
        val editor = support.launch<CreateNotificationsActivity>(request)
        // The title opens as the tutor wrote it, hyphen, underscore and capitals kept.
        assertEquals(RETEST to "Chapters 3 and 4.",
            editor.findViewById<EditText>(R.id.et_notification_title).text.toString() to editor.findViewById<EditText>(R.id.et_notification_text).text.toString())

        // Moved to the next whole minute at least 10 s away; the time picker sets whole minutes.
        val due = Calendar.getInstance().apply { add(Calendar.SECOND, 70); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Only the text and time change; the title stays as it loaded.
        type(editor, R.id.et_notification_text, "Chapters 3 to 5.")
        pickTime(editor, due)
        save(editor)
        // The panel learns of the edit from the editor's result, handed back by hand.
        shadowOf(panel).receiveResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        val moved = "$RETEST\nGoes out ${DateUtils.formatDateTime(due.timeInMillis)}\nChapters 3 to 5."
        // The edited row stays second but shows the new time and text.
        support.waitUntil("the list showing the change") { offered(list) == listOf("Fees due\n$goesOut\nChapters 3 and 4.", moved) }

        // Ravi, of Maths 10, finds the edited one on his phone once it is due, and not the old text.
        val ravi = phoneOf(RAVI)
        // The 80-second allowance covers the up to 70 seconds until the new time.
        support.waitUntil("its new time", 80_000) { System.currentTimeMillis() >= due.timeInMillis }
        val newest = panelOf(ravi).first()
        assertEquals(RETEST to "Chapters 3 to 5.", newest.title to newest.body)
        // The original text never reaches the student, only the edit.
        assertTrue(panelOf(ravi).none { it.body == "Chapters 3 and 4." })

        // Gone out, it is no longer offered for editing.
        val again = support.launch<NotificationPanelActivity>(support.openDrawerItem(home, "Notifications")).findViewById<ListView>(R.id.lv_shell_list)
        // Once its time has passed it leaves the header rows, so only Fees due stays editable.
        support.waitUntil("the one still to go out") { again.headerViewsCount == 1 }
        assertEquals(listOf("Fees due\n$goesOut\nChapters 3 and 4."), offered(again))
    }

    companion object {
        private const val TUTOR = "9876543210"
        private const val RAVI = "9876543211"
        private const val NISHA = "9876543221"
        private const val RETEST = "Re-test for JEE_mains batch"
    }
}
