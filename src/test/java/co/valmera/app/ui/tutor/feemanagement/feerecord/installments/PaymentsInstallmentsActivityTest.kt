/*
 * Tests the tutor's fee records end to end against the test server. Each test gets a fresh
 * AppTestSupport. It signs the tutor in, reaches the Fees screen and drives the record form, the
 * instalments screen and the instalment form by real taps. Taps go through tap() and list choices
 * through pick(), and the main looper is idled so posted work has run before anything is asserted.
 * Results of started activities are handed back by hand, and the Fees screen is stopped and
 * restarted around each child screen so that it reloads its list on return.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import androidx.fragment.app.DialogFragment
import co.valmera.app.ui.common.utils.dialog.ConfirmDialogFragment
import co.valmera.app.ui.tutor.home.HomeActivity
import co.valmera.app.ui.tutor.feemanagement.FeeRecordsApi
import co.valmera.app.ui.tutor.feemanagement.PaymentsActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.addedit.AddEditInstallmentActivity
import co.valmera.app.utils.DeepLinkHandler
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentsInstallmentsActivityTest {

    /**
     * Replaced before every test and closed after it, so no server or signed-in session carries
     * over between tests.
     */
    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
    }

    /** Signs the tutor in by API and opens the fees through the drawer item's deep link. */
    private fun feesAsTutor(): ActivityController<PaymentsActivity> {
        // Signs in through the data layer's OTP calls rather than the login screens, blocking on
        // an IO thread; the OTP is read back from the test server.
        val dataManager = support.dataManager()
        dataManager.requestOtp("9876543210", false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).subscribeOn(Schedulers.io()).blockingGet()
        // The deep link's intent is what the drawer's Fees item would start; the `!!` fails the
        // test if no intent is built for that screen.
        val intent = DeepLinkHandler.getDeeplinkIntent(RuntimeEnvironment.getApplication(), DeeplinkModel().apply { screen = "SCREEN_PAYMENTS" })!!
        return Robolectric.buildActivity(PaymentsActivity::class.java, intent).setup()
    }

    @After
    fun tearDown() = support.close()

    private fun api() = support.dataManager().api(FeeRecordsApi::class.java)

    private fun bearer() = support.dataManager().bearer()

    /**
     * Taps a view. ButterKnife ignores a tap until a re-enable it posts to the main thread has run,
     * and under Robolectric one posted in an earlier test may never run, so the flag is set first.
     */
    private fun tap(activity: Activity, id: Int) {
        // The field is static, so it is set with a null receiver; it must be set before every
        // click, not once per test.
        butterknife.internal.DebouncingOnClickListener::class.java.getDeclaredField("enabled")
            .apply { isAccessible = true }.setBoolean(null, true)
        activity.findViewById<android.view.View>(id).performClick()
        // Runs what the click posted to the main thread, so the tap's effects are in place when
        // this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Taps a row of the form and picks the named item of the list dialog it shows; a dialog shown
     * before the form's lists arrived is closed and the row tapped again.
     */
    private fun pick(form: Activity, row: Int, name: String) {
        // Up to five attempts; each one taps the row again and polls for up to two seconds for a
        // list that contains the name.
        repeat(5) {
            tap(form, row)
            val end = System.currentTimeMillis() + 2_000
            while (listed(name) == null && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val dialog = listed(name)
            if (dialog != null) {
                val list = dialog.listView
                // listed() already found the name in this adapter, so `first` finds a position;
                // items are matched by their toString().
                val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
                list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
                return
            }
            // A dialog that opened before the form's data came lacks the name; every showing
            // dialog is closed before the next attempt.
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        }
        // Reached only when all five attempts saw no list with the name.
        throw AssertionError("no list with $name")
    }

    /**
     * Takes the most recently shown AlertDialog that is still showing and whose list holds an item
     * with that text, else null.
     */
    private fun listed(name: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { dialog ->
        dialog.isShowing && dialog.listView?.adapter?.let { a -> (0 until a.count).any { a.getItem(it).toString() == name } } == true
    }

    /** From the tutor's fees, a new record for Kabir: Maths 10 yearly (12,000) less the discount, fees excluding tax. */
    private fun fillRecord(payments: PaymentsActivity, discount: String): FeeRecordActivity {
        // The options item with id option_1 opens the new-record form; nextStarted takes the
        // intent that this started.
        payments.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        val form = support.launch<FeeRecordActivity>(support.nextStarted(payments, "the fee record form"))
        // The student and fee-structure rows are enabled only after their lists load; picking
        // earlier would open empty dialogs.
        support.waitUntil("the students and fee structures") {
            form.findViewById<android.view.View>(R.id.ll_select_student).isEnabled &&
                form.findViewById<android.view.View>(R.id.ll_select_fee_structure).isEnabled
        }
        pick(form, R.id.ll_select_student, "Kabir Student")
        pick(form, R.id.ll_select_fee_structure, "Maths 10 yearly")
        form.findViewById<EditText>(R.id.et_transaction_name).setText("Maths 2026")
        form.findViewById<EditText>(R.id.et_discount).setText(discount)
        pick(form, R.id.tv_gst_type, "Fees excluding tax")
        // The form is returned rather than its next screen, so a test can check that a bad form
        // neither finishes nor starts anything.
        tap(form, R.id.b_done)
        return form
    }

    /**
     * A 2000 discount on the 12,000 structure leaves a fee of 10,000 before tax.
     */
    private fun newRecord(payments: PaymentsActivity): PaymentsInstallmentsActivity =
        support.launch(support.nextStarted(fillRecord(payments, "2000"), "the instalments"))

    /** Adds an instalment through AddEditInstallmentActivity, as the add button starts it. */
    private fun addInstalment(screen: PaymentsInstallmentsActivity, amount: String, paid: Boolean) {
        tap(screen, R.id.b_add_instalment)
        // The same started intent is kept to pair the form's result with its request below.
        val request = support.nextStarted(screen, "the instalment form")
        val form = support.launch<AddEditInstallmentActivity>(request)
        form.findViewById<EditText>(R.id.et_instalment_amount).setText(amount)
        form.findViewById<EditText>(R.id.et_instalment_due_date).setText("2026-07-01")
        form.findViewById<android.widget.CheckBox>(R.id.cb_instalment_paid).isChecked = paid
        tap(form, R.id.b_save_instalment)
        // A save that passes the form's checks finishes it; a refused save fails the test here.
        assertTrue(form.isFinishing)
        // The form was launched on its own, so its result code and intent are delivered to the
        // instalments screen by hand.
        shadowOf(screen).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The Fees list's row whose title is that, or null. */
    private fun row(fees: PaymentsActivity, title: String): Int? {
        // Returns null while the list has no adapter yet, so waitUntil can poll this before the
        // data arrives.
        val list = fees.findViewById<ListView>(R.id.lv_shell_list)
        val adapter = list.adapter ?: return null
        return (0 until adapter.count).firstOrNull {
            // Each row's view is built from the adapter and its text1 compared in full with the
            // title.
            adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text1).text.toString() == title
        }
    }

    /** Taps the row with that title: the record opens. */
    private fun open(fees: ActivityController<PaymentsActivity>, title: String): PaymentsInstallmentsActivity {
        support.waitUntil("the row $title") { row(fees.get(), title) != null }
        val list = fees.get().findViewById<ListView>(R.id.lv_shell_list)
        val position = row(fees.get(), title)!!
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        // The Fees screen is stopped as it would be under the record, so delete() can restart it
        // later.
        fees.pause().stop()
        val record = support.launch<PaymentsInstallmentsActivity>(support.nextStarted(fees.get(), "the record"))
        // The record's name is filled only once it has been loaded, so an empty name means the
        // screen is still fetching.
        support.waitUntil("the stored record") { text(record, R.id.tv_fee_record_name).isNotEmpty() }
        return record
    }

    /** Deletes the open record by its toolbar's delete and confirms; back on the fees, they are fetched again. */
    private fun delete(record: PaymentsInstallmentsActivity, fees: ActivityController<PaymentsActivity>) {
        // Lets the toolbar's menu be built before its item is invoked; performIdentifierAction
        // returns false if option_1 is missing.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(record.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.option_1, 0))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The confirmation is found by its tag; the cast fails the test if no such dialog was
        // added.
        val confirm = record.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The record screen finishes only after the delete has gone through.
        support.waitUntil("the record deleted") { record.isFinishing }
        // Restarting the Fees screen is what makes it fetch the list and totals again.
        fees.restart().resume()
    }

    @Test
    fun aTutorMakesARecordOnTheFeesScreenFindsItThereAgainAndDeletesIt() {
        // This test signs in and opens Fees through the real screens, unlike feesAsTutor().
        val home = support.logIn("9876543210", HomeActivity::class.java)
        val fees = Robolectric.buildActivity(PaymentsActivity::class.java, support.openDrawerItem(home, "Fees")).setup()
        val screen = newRecord(fees.get())
        // Stopped while the record screen is on top; restarted further down to trace the return to
        // Fees.
        fees.pause().stop()
        // Fees exclude tax: the org's 18 % of 10,000 is added.
        support.waitUntil("the org's tax") { text(screen, R.id.tv_fee_record_tax_value) == "1,800" }
        assertEquals("11,800", text(screen, R.id.tv_fee_record_total_fee))
        // 6,000 paid plus 5,800 due equals the 11,800 total, so the save is accepted.
        addInstalment(screen, "6000", paid = true)
        addInstalment(screen, "5800", paid = false)
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_fee_record_instalments).adapter!!.itemCount)
        tap(screen, R.id.b_save_instalments)
        support.waitUntil("the record saved") { screen.isFinishing }

        fees.restart().resume()
        // The row's title joins the student's name and the transaction name typed into the form.
        val record = open(fees, "Kabir Student · Maths 2026")
        assertEquals("1,800", text(record, R.id.tv_fee_record_tax_value))
        assertEquals("11,800", text(record, R.id.tv_fee_record_total_fee))
        // Only the instalment marked paid counts toward the amount paid.
        assertEquals("6,000", text(record, R.id.tv_fee_record_amount_paid))
        // The paid instalment's receipt is had from the stand-in.
        val instalments = record.findViewById<RecyclerView>(R.id.rv_fee_record_instalments)
        // Measuring and laying out the list makes it create row views, so the first instalment's
        // receipt view exists.
        instalments.measure(0, 0)
        instalments.layout(0, 0, 1000, 2000)
        // The storage permission is already held when the receipt is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        instalments.getChildAt(0).findViewById<android.view.View>(R.id.tv_instalment_receipt).performClick()
        // The tap starts a service instead of an activity; its bundle carries the receipt's
        // download URL.
        val url = shadowOf(record).nextStartedService.getBundleExtra("param_bundle")!!.getString("param_download_url")!!
        // The receipt fetched from the server names the 6000 paid.
        assertTrue(java.net.URL(url).readText().contains("Paid: 6000"))

        delete(record, fees)
        support.waitUntil("the list without it") { row(fees.get(), "Kabir Student · Maths 2026") == null }
        // The other record in the list stays after the new one is deleted.
        assertNotNull(row(fees.get(), "Ravi Student · Physics 11 2024"))
    }

    @Test
    fun aDeletedRecordLeavesTheFeesListAndItsTotals() {
        val fees = feesAsTutor()
        val summary = fees.get().findViewById<TextView>(R.id.tv_shell_list_summary)
        // The summary shows paid 2000 and due 1500 while that one record is listed.
        support.waitUntil("the totals") { summary.text.toString() == "Paid: 2000 · Due: 1500" }
        delete(open(fees, "Ravi Student · Physics 11 2024"), fees)
        // Once it is deleted, both totals fall to 0 and the empty view is shown.
        support.waitUntil("the totals without it") { summary.text.toString() == "Paid: 0 · Due: 0" }
        assertEquals(android.view.View.VISIBLE, fees.get().findViewById<TextView>(R.id.tv_shell_list_empty).visibility)
    }

    @Test
    fun aDiscountOfOnlyAPointIsRefused() {
        // A lone "." is not a usable number; the form must stay open and start no next screen.
        val form = fillRecord(feesAsTutor().get(), ".")
        assertTrue(!form.isFinishing)
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun anInstalmentWithNoAmountIsRefused() {
        val screen = newRecord(feesAsTutor().get())
        tap(screen, R.id.b_add_instalment)
        val form = support.launch<AddEditInstallmentActivity>(support.nextStarted(screen, "the instalment form"))
        tap(form, R.id.b_save_instalment)
        assertTrue(!form.isFinishing)
        // The refusal is shown both as a toast and as an error on the amount field.
        assertEquals("Enter the instalment's amount", ShadowToast.getTextOfLatestToast())
        assertNotNull(form.findViewById<EditText>(R.id.et_instalment_amount).error)
    }

    @Test
    fun instalmentsInPaiseThatAddUpToTheFeeAreSaved() {
        val screen = newRecord(feesAsTutor().get())
        // The screen's adapter exists only after its data has loaded, so instalments are not added
        // before then.
        support.waitUntil("the org's tax") { screen.adapter != null }
        // 1748.29 + 10048.74 + 2.97 is 11,800, though not when added as doubles.
        for (amount in listOf("1748.29", "10048.74", "2.97")) addInstalment(screen, amount, paid = false)
        tap(screen, R.id.b_save_instalments)
        support.waitUntil("the record saved") { screen.isFinishing }
    }

    @Test
    fun instalmentsMustAddUpToTheFeeWithTheTaxOfTheFeeSettings() {
        val screen = newRecord(feesAsTutor().get())
        support.waitUntil("the org's tax") { screen.adapter != null }
        // The 18 % tax rate comes from the fee settings, as the data manager has cached it.
        assertEquals(18f, support.dataManager().cachedFloat)
        addInstalment(screen, "10000", paid = true)
        tap(screen, R.id.b_save_instalments)
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing && !screen.isFinishing)
        // The 11,800 total less the 10,000 in instalments leaves the 1800 named in the alert.
        assertEquals("The total fee is greater than the instalments by ₹1800", alert.findViewById<TextView>(android.R.id.message).text.toString())
        // Nor does the stand-in store such a record when asked directly.
        val body = screen.presenter.getRequestParams()
        val refused = runCatching { api().create(bearer(), body).subscribeOn(Schedulers.io()).blockingGet() }
        assertTrue(refused.isFailure)
    }
}
