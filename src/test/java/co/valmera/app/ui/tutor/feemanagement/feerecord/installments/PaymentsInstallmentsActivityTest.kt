package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentsInstallmentsActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun signInAsTutor() {
        support = AppTestSupport()
        val dataManager = support.dataManager()
        dataManager.requestOtp("9876543210", false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).subscribeOn(Schedulers.io()).blockingGet()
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
        butterknife.internal.DebouncingOnClickListener::class.java.getDeclaredField("enabled")
            .apply { isAccessible = true }.setBoolean(null, true)
        activity.findViewById<android.view.View>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Taps a row of the form and picks the named item of the list dialog it shows; a dialog shown
     * before the form's lists arrived is closed and the row tapped again.
     */
    private fun pick(form: Activity, row: Int, name: String) {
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
                val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
                list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
                return
            }
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        }
        throw AssertionError("no list with $name")
    }

    private fun listed(name: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { dialog ->
        dialog.isShowing && dialog.listView?.adapter?.let { a -> (0 until a.count).any { a.getItem(it).toString() == name } } == true
    }

    /** From the tutor's fees, a new record for Kabir: Maths 10 yearly (12,000) less 2,000. */
    private fun newRecord(): PaymentsInstallmentsActivity {
        val payments = support.launch<PaymentsActivity>(
            DeepLinkHandler.getDeeplinkIntent(org.robolectric.RuntimeEnvironment.getApplication(), DeeplinkModel().apply { screen = "SCREEN_PAYMENTS" })!!
        )
        payments.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        val form = support.launch<FeeRecordActivity>(support.nextStarted(payments, "the fee record form"))
        support.waitUntil("the students and fee structures") {
            form.findViewById<android.view.View>(R.id.ll_select_student).isEnabled &&
                form.findViewById<android.view.View>(R.id.ll_select_fee_structure).isEnabled
        }
        pick(form, R.id.ll_select_student, "Kabir Student")
        pick(form, R.id.ll_select_fee_structure, "Maths 10 yearly")
        form.findViewById<EditText>(R.id.et_transaction_name).setText("Maths 2026")
        form.findViewById<EditText>(R.id.et_discount).setText("2000")
        tap(form, R.id.b_done)
        return support.launch(support.nextStarted(form, "the instalments"))
    }

    /** Adds an instalment through AddEditInstallmentActivity, as the add button starts it. */
    private fun addInstalment(screen: PaymentsInstallmentsActivity, amount: String, paid: Boolean) {
        tap(screen, R.id.b_add_instalment)
        val request = support.nextStarted(screen, "the instalment form")
        val form = support.launch<AddEditInstallmentActivity>(request)
        form.findViewById<EditText>(R.id.et_instalment_amount).setText(amount)
        form.findViewById<EditText>(R.id.et_instalment_due_date).setText("2026-07-01")
        form.findViewById<android.widget.CheckBox>(R.id.cb_instalment_paid).isChecked = paid
        tap(form, R.id.b_save_instalment)
        assertTrue(form.isFinishing)
        shadowOf(screen).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
    }

    @Test
    fun aTutorAddsTwoInstalmentsSavesAndSeesThePaidTotal() {
        val screen = newRecord()
        addInstalment(screen, "6000", paid = true)
        addInstalment(screen, "4000", paid = false)
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_fee_record_instalments).adapter!!.itemCount)
        tap(screen, R.id.b_save_instalments)
        support.waitUntil("the record saved") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        val stored = api().record(bearer(), 1).subscribeOn(Schedulers.io()).blockingGet().data!!
        assertEquals(listOf(6000.0, 4000.0), stored.instalments!!.map { it.amount })
        assertEquals(6000.0, stored.amountPaid!!, 0.0)

        // Opened again, the record shows the stand-in's sums.
        val again = support.launch<PaymentsInstallmentsActivity>(
            Intent(screen, PaymentsInstallmentsActivity::class.java).putExtra("param_fee_record", FeeRecord().apply { id = 1 })
        )
        support.waitUntil("the stored record") { again.findViewById<TextView>(R.id.tv_fee_record_name).text.isNotEmpty() }
        assertEquals("Maths 2026", again.findViewById<TextView>(R.id.tv_fee_record_name).text.toString())
        assertEquals("6,000", again.findViewById<TextView>(R.id.tv_fee_record_amount_paid).text.toString())
        assertEquals("12,000", again.findViewById<TextView>(R.id.tv_fee_record_total_structure_fee).text.toString())
        assertEquals("10,000", again.findViewById<TextView>(R.id.tv_fee_record_total_fee).text.toString())
    }

    @Test
    fun anInstalmentWithNoAmountIsRefused() {
        val screen = newRecord()
        tap(screen, R.id.b_add_instalment)
        val form = support.launch<AddEditInstallmentActivity>(support.nextStarted(screen, "the instalment form"))
        tap(form, R.id.b_save_instalment)
        assertTrue(!form.isFinishing)
        assertEquals("Enter the instalment's amount", ShadowToast.getTextOfLatestToast())
        assertNotNull(form.findViewById<EditText>(R.id.et_instalment_amount).error)
    }

    @Test
    fun instalmentsThatDoNotAddUpToTheFeeAreNotSaved() {
        val screen = newRecord()
        addInstalment(screen, "6000", paid = true)
        tap(screen, R.id.b_save_instalments)
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing && !screen.isFinishing)
        // Nor does the stand-in store such a record when asked directly.
        val body = support.dataManager().gson.toJsonTree(screen.presenter.feeRecord).asJsonObject
        val refused = runCatching { api().create(bearer(), body).subscribeOn(Schedulers.io()).blockingGet() }
        assertTrue(refused.isFailure)
    }
}
