/*
 * Drives the student survey screen end to end under Robolectric. Each test signs a student in
 * through the test server's OTP flow. It then opens the survey through the same deep-link handler
 * the app uses. Next it taps answer toggles found by walking the laid-out question list. Finally
 * it checks toasts, whether the screen is finishing and the data manager's submitted flag. The
 * helpers depend on order: openSurvey waits until the submit button shows or the screen finishes,
 * and options forces a measure and layout before collecting, so the list has real row views to
 * search.
 */
package co.valmera.app.ui.student.onboardingKyc

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.utils.DeepLinkHandler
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

/** A student answers the onboarding survey a link (a card, a notification) opens. */
@RunWith(RobolectricTestRunner::class)
class StudentKycActivityTest {

    /**
     * Built fresh before each test and closed after it, so no test sees another's screens or
     * server state.
     */
    private lateinit var support: AppTestSupport

    @Before
    fun setUp() {
        support = AppTestSupport()
        // Every test in this class runs as the same student, signed in before any screen opens.
        signIn(STUDENT)
    }

    @After
    fun tearDown() = support.close()

    private fun signIn(mobile: String) {
        val dataManager = support.dataManager()
        // The request makes the test server issue an OTP, which verifyOtp then reads back;
        // blockingGet on the io scheduler makes each step finish before the next starts.
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
    }

    /** Opens the survey's link as the app does, and waits for the survey to show. */
    private fun openSurvey(surveyId: String = "onboarding", blocked: String? = null): StudentKycActivity {
        val app = RuntimeEnvironment.getApplication()
        val link = DeeplinkModel().apply {
            screen = "SCREEN_KYC_SURVEY"
            paramOne = surveyId
            // Null by default; the blocked-survey test passes "true" here.
            paramTwo = blocked
        }
        // openDeeplink returns whether it handled the link; the activity it started is then read
        // from the shadow application and launched through support.
        assertTrue(DeepLinkHandler.openDeeplink(app, link))
        val intent = shadowOf(app).nextStartedActivity
        val screen = support.launch<StudentKycActivity>(intent)
        // Finishing also ends the wait, because a survey that is no longer asked closes without
        // ever showing its submit button.
        support.waitUntil("the survey") { screen.findViewById<View>(R.id.btnSubmit).isShown || screen.isFinishing }
        return screen
    }

    private fun options(screen: StudentKycActivity): List<CompoundButton> {
        // Runs posted main-thread work, such as adapter updates, before the list is measured.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val list = screen.findViewById<RecyclerView>(R.id.rvQuestions)
        // A RecyclerView creates child views only for rows that fit its bounds, so a fixed 1000 by
        // 5000 exact size lays out every question's toggles at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        val found = ArrayList<CompoundButton>()
        // Recursive walk that gathers every CompoundButton at any depth, in child order.
        fun collect(view: View) {
            if (view is CompoundButton) found.add(view)
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(list)
        return found
    }

    /**
     * first throws if no toggle shows exactly this text, failing the test.
     */
    private fun pick(screen: StudentKycActivity, text: String) = options(screen).first { it.text == text }.performClick()

    /**
     * Texts of the checked toggles in view order, which the assertions compare as lists.
     */
    private fun checked(screen: StudentKycActivity) = options(screen).filter { it.isChecked }.map { it.text.toString() }

    private fun submit(screen: StudentKycActivity) = screen.findViewById<View>(R.id.btnSubmit).performClick()

    @Test
    fun theSurveyWithTwoQuestionsAnsweredIsSubmitted() {
        val screen = openSurvey()
        assertEquals("Tell us about you", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("This helps your tutor plan your classes", screen.findViewById<TextView>(R.id.tvInstruction).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivBack).visibility)
        assertEquals(8, options(screen).size)

        // Class 9 then Class 10 leaves only Class 10 checked, so class answers replace each other,
        // while Maths and Science stay checked together.
        pick(screen, "Class 9")
        pick(screen, "Class 10")
        pick(screen, "Maths")
        pick(screen, "Science")
        assertEquals(listOf("Class 10", "Maths", "Science"), checked(screen))
        submit(screen)

        support.waitUntil("the survey sent") { screen.isFinishing }
        assertEquals("Thanks for telling us about you", ShadowToast.getTextOfLatestToast())
        assertTrue(support.dataManager().isKycSurveySubmitted)

        // Reopening after sending shows the sent answers still checked.
        val again = openSurvey()
        assertEquals(listOf("Class 10", "Maths", "Science"), checked(again))
    }

    @Test
    fun aMandatoryQuestionLeftOutKeepsTheSurveyOpen() {
        val screen = openSurvey()
        pick(screen, "Class 11")
        submit(screen)

        // The subject question is left out, and the refusal toast names it.
        support.waitUntil("the refusal") {
            ShadowToast.getTextOfLatestToast() == "Please answer: Which subjects do you want help with?"
        }
        assertFalse(screen.isFinishing)
        assertFalse(support.dataManager().isKycSurveySubmitted)
    }

    @Test
    fun aBlockedSurveySubmitsOnBack() {
        val screen = openSurvey(blocked = "true")
        // A blocked survey hides its back arrow; system back submits instead of leaving.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivBack).visibility)

        screen.onBackPressed()
        // With nothing picked, the refusal names the class question.
        support.waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Please answer: Which class are you in?" }
        assertFalse(screen.isFinishing)

        pick(screen, "Class 9")
        pick(screen, "English")
        screen.onBackPressed()
        support.waitUntil("the survey sent") { screen.isFinishing }
        assertTrue(support.dataManager().isKycSurveySubmitted)
    }

    @Test
    fun backOnAnOpenSurveyLeavesWithoutSending() {
        val screen = openSurvey()
        pick(screen, "Class 9")
        // The back arrow finishes an unblocked survey without sending, even with an answer picked.
        screen.findViewById<View>(R.id.ivBack).performClick()

        assertTrue(screen.isFinishing)
        assertFalse(support.dataManager().isKycSurveySubmitted)
    }

    @Test
    fun aSurveyNoLongerAskedClosesTheScreen() {
        // A survey id the server no longer asks closes the screen with a toast.
        val screen = openSurvey(surveyId = "old-survey")

        assertTrue(screen.isFinishing)
        assertEquals("This survey is no longer available", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        const val STUDENT = "9876543211"
    }
}
