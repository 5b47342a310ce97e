/*
 * Robolectric tests walk the test-creation wizard from a batch's test list through its steps: test
 * type, subject, chapter, topic and timings. They check that a valid schedule sets the test and
 * that an end before the start is refused. Each step is a fragment found by tag in the wizard's
 * fragment manager, and step waits until that fragment's view exists. toTimings brings every test
 * to the timings step and returns the tests screen and its request intent, so the wizard's result
 * can be handed back with receiveResult. pick drives the date and time dialogs that the timings
 * fields open.
 */
package co.valmera.app.ui.tutor.createtest

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment
import co.valmera.app.ui.student.tests.BatchTestsActivity
import co.valmera.app.ui.tutor.createtest.selectchapter.SelectChapterFragment
import co.valmera.app.ui.tutor.createtest.selecttopic.SelectTopicFragment
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CreateTestActivityTest {

    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        val dataManager = support.dataManager()
        // The sign-in requests run on RxJava's io scheduler, and blockingGet waits for each one
        // before the next starts.
        dataManager.requestOtp("9876543210", false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp("9876543210", false, support.server.lastOtpFor("9876543210")).subscribeOn(Schedulers.io()).blockingGet()
    }

    @After
    fun tearDown() = support.close()

    /**
     * Reads the adapter's items rather than row views, so no layout pass is needed.
     */
    private fun items(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) }

    private fun step(screen: CreateTestActivity, tag: String): View {
        // A fragment can be added after the click that asks for it, so the lookup repeats until
        // the tagged fragment has a view.
        support.waitUntil(tag) { screen.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return screen.supportFragmentManager.findFragmentByTag(tag)!!.view!!
    }

    private fun loadedList(screen: CreateTestActivity, tag: String): ListView {
        val list = step(screen, tag).findViewById<ListView>(R.id.lv_syllabus_items)
        // The adapter is only set once the step's data has arrived, so a null adapter means the
        // list is still loading.
        support.waitUntil("the list of $tag") { list.adapter != null }
        return list
    }

    /** Picks on the next date picker, then on the time picker the start and end steps open after it. */
    private fun pick(open: View, at: Calendar) {
        // The previous dialog is remembered so waitForDialog cannot return it again while it is
        // still the latest one.
        val before = ShadowDialog.getLatestDialog()
        open.performClick()
        val date = waitForDialog(before) as DatePickerDialog
        // Calendar.MONTH counts from zero, as updateDate's month argument does, so the value is
        // passed on unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the date opens the time picker, so the wait is for a showing dialog other
        // than the date picker.
        val time = waitForDialog(date) as TimePickerDialog
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for the time dialog to close makes sure the step has taken the picked value
        // before the next call.
        support.waitUntil("the time picked") { !time.isShowing }
    }

    private fun waitForDialog(before: Dialog?): Dialog {
        // Uses an identity check, not equals, so only a newly created dialog counts.
        support.waitUntil("a picker") { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }

    /** From the batch's tests, the tutor's Assign test through type, subject, chapter and topic to the timings. */
    private fun toTimings(): Triple<BatchTestsActivity, Intent, CreateTestActivity> {
        val tests = support.launch<BatchTestsActivity>(Intent(RuntimeEnvironment.getApplication(), BatchTestsActivity::class.java).putExtra("PARAM_BATCH_CODE", "phy11"))
        val list = tests.findViewById<ListView>(R.id.lv_student_tests)
        support.waitUntil("the batch's tests") { list.adapter != null }
        tests.findViewById<Button>(R.id.btn_assign_test).performClick()
        val intent = support.nextStarted(tests, "the test wizard")
        val wizard = support.launch<CreateTestActivity>(intent)
        // The type step's Next reads the batch's subjects, which the wizard fetches as it opens.
        val subjectsLoaded = CreateTestActivity::class.java.getDeclaredField("subjects").apply { isAccessible = true }
        support.waitUntil("the batch's subjects") { (subjectsLoaded.get(wizard) as List<*>).isNotEmpty() }

        val type = step(wizard, "TestTypeFragment")
        type.findViewById<EditText>(R.id.et_test_name).setText("Optics quiz")
        type.findViewById<RadioButton>(R.id.rb_online).isChecked = true
        type.findViewById<Button>(R.id.btn_next).performClick()

        // Physics 11 is taught in Physics and Mathematics: the subject step comes first.
        val subjects = step(wizard, SelectSingleItemFragment.TAG).findViewById<RecyclerView>(R.id.rv_list)
        // Waiting for the holder at position 1 ensures both subjects are bound before the first
        // one, Physics, is tapped.
        support.waitUntil("the subjects") { subjects.findViewHolderForAdapterPosition(1) != null }
        subjects.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Done is only pressed once the fragment has recorded the choice.
        support.waitUntil("Physics picked") { (wizard.supportFragmentManager.findFragmentByTag(SelectSingleItemFragment.TAG) as SelectSingleItemFragment).selectedItem != null }
        wizard.findViewById<View>(R.id.b_done).performClick()

        val chapters = loadedList(wizard, SelectChapterFragment.TAG)
        assertEquals(listOf("Electricity", "Optics"), items(chapters))
        // Position 1 is "Optics", and its topics below are "Reflection" and "Refraction", of which
        // "Refraction" is picked.
        chapters.performItemClick(null, 1, 1)
        wizard.findViewById<Button>(R.id.btn_syllabus_next).performClick()

        val topics = loadedList(wizard, SelectTopicFragment.TAG)
        assertEquals(listOf("Reflection", "Refraction"), items(topics))
        topics.performItemClick(null, 1, 1)
        wizard.findViewById<Button>(R.id.btn_syllabus_next).performClick()
        step(wizard, TestTimingsFragment.TAG)
        return Triple(tests, intent, wizard)
    }

    /**
     * Returns today shifted by days, at hour:00, with seconds and milliseconds left as the current
     * time. For example, inDays(1, 10) is tomorrow at 10:00.
     */
    private fun inDays(days: Int, hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
    }

    @Test
    fun aTutorSetsAnOnlineTestForHisBatchAndItIsListed() {
        val (tests, intent, wizard) = toTimings()
        val timings = step(wizard, TestTimingsFragment.TAG)
        // The start is tomorrow at 10:00 and the end one hour later at 11:00.
        pick(timings.findViewById(R.id.tv_select_start_date), inDays(1, 10))
        pick(timings.findViewById(R.id.tv_select_end_date), inDays(1, 11))
        timings.findViewById<View>(R.id.btnDone).performClick()

        support.waitUntil("the test set") { wizard.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        // Once the result is handed back, the list reloads to two tests: the existing "Electricity
        // quiz" and the new "Optics quiz".
        shadowOf(tests).receiveResult(intent, Activity.RESULT_OK, shadowOf(wizard).resultIntent)
        val list = tests.findViewById<ListView>(R.id.lv_student_tests)
        support.waitUntil("the new test listed") { list.adapter.count == 2 }
        assertEquals(listOf("Electricity quiz", "Optics quiz"), items(list))
    }

    @Test
    fun anEndBeforeTheStartIsRefused() {
        val (_, _, wizard) = toTimings()
        val timings = step(wizard, TestTimingsFragment.TAG)
        // The start is the day after tomorrow at 10:00 and the end tomorrow at 10:00, 24 hours
        // earlier. Done shows the end-after-start string and the wizard stays open.
        pick(timings.findViewById(R.id.tv_select_start_date), inDays(2, 10))
        pick(timings.findViewById(R.id.tv_select_end_date), inDays(1, 10))
        timings.findViewById<View>(R.id.btnDone).performClick()

        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == wizard.getString(R.string.end_time_should_after_start_time) }
        assertFalse(wizard.isFinishing)
    }
}
