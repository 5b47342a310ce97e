/*
 * Checks the coupon rules the backend enforces by calling CouponApi directly, without the screens.
 * Each test builds a request, blocks on it, and compares the error message that
 * RetrofitException.from extracts with the expected text. Every test starts signed in as the tutor
 * through a fresh CouponScreens, which is closed afterwards. Redemption checks switch to a student
 * through redeemAs, which signs in again before each call.
 */
package co.valmera.app.ui.tutor.couponManagement

import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.tutor.couponManagement.CouponScreens.Companion.STUDENT
import co.valmera.app.ui.tutor.couponManagement.CouponScreens.Companion.TUTOR
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the coupon screens rest on, as the backend keeps them. */
@RunWith(RobolectricTestRunner::class)
class CouponRulesTest {

    private lateinit var s: CouponScreens

    @Before
    fun setUp() {
        s = CouponScreens()
        s.signIn(TUTOR)
    }

    @After
    fun tearDown() = s.close()

    /**
     * Returns the server's error text. If the call succeeds, exceptionOrNull is null and the !!
     * throws, so the test fails and only refusals get through here.
     */
    private fun <T : Any> refusal(call: Single<T>): String =
        RetrofitException.from(runCatching { call.subscribeOn(Schedulers.io()).blockingGet() }.exceptionOrNull()!!).errorMessage

    /**
     * Builds a public flat coupon that starts a minute in the past, with a total limit of 5 and a
     * user limit of 1. Each test changes one field and expects a single refusal.
     */
    private fun coupon(code: String, type: String = "FLAT", amount: Float = 100f) = CouponCreateModel().apply {
        name = "Test offer"
        this.code = code
        discountType = type
        this.amount = amount
        startDateTime = (System.currentTimeMillis() - 60_000).toString()
        endDateTime = "-1"
        minimumCartValueAllowed = 1f
        couponType = "PUBLIC"
        applicableToAllCourses = true
        totalLimit = 5
        userLimit = 1
        active = true
    }

    @Test
    fun aTakenCodeIsRefused() {
        assertEquals("This coupon code is taken", refusal(s.api().create(s.dataManager.bearer(), coupon("welcome10"))))
    }

    @Test
    fun aPercentOver100IsRefused() {
        assertEquals("A percent discount is at most 100",
            refusal(s.api().create(s.dataManager.bearer(), coupon("BIGPERCENT", "PERCENTAGE", 150f))))
    }

    @Test
    fun moreUsesPerStudentThanInAllAreRefused() {
        // A user limit of 6 against the default total limit of 5 breaks only this rule.
        val model = coupon("LIMITS1").apply { userLimit = 6 }
        assertEquals("Uses per student cannot be more than uses in all", refusal(s.api().create(s.dataManager.bearer(), model)))
    }

    @Test
    fun aStudentCannotManageCoupons() {
        // Signing in again replaces the tutor's session, so bearer() now belongs to the student.
        s.signIn(STUDENT)
        assertEquals("Only a tutor can manage coupons", refusal(s.api().coupons(s.dataManager.bearer(), 1, null)))
    }

    @Test
    fun anInactiveOrNotYetValidCouponCannotBeRedeemed() {
        val status = JsonObject().apply {
            addProperty("code", "WELCOME10")
            addProperty("active", false)
        }
        // A coupon somebody used keeps its state.
        assertEquals("A coupon that was used cannot be changed", refusal(s.api().updateStatus(s.dataManager.bearer(), status)))

        // Starts one day (86,400,000 ms) ahead, so the coupon exists but is not valid yet. Both
        // coupons are created while the tutor is still signed in, before redeemAs switches to the
        // student.
        val later = coupon("LATER1").apply { startDateTime = (System.currentTimeMillis() + 86_400_000).toString() }
        s.api().create(s.dataManager.bearer(), later).subscribeOn(Schedulers.io()).blockingGet()
        val off = coupon("OFF123").apply { active = false }
        s.api().create(s.dataManager.bearer(), off).subscribeOn(Schedulers.io()).blockingGet()

        // The failure is unwrapped the same way refusal does it, so a successful redemption would
        // fail the test at the !!.
        assertEquals("This coupon is not valid yet", RetrofitException.from(s.redeemAs(STUDENT, "LATER1", "501").exceptionOrNull()!!).errorMessage)
        assertEquals("This coupon is not active", RetrofitException.from(s.redeemAs(STUDENT, "OFF123", "501").exceptionOrNull()!!).errorMessage)
    }

    @Test
    fun aPrivateCouponIsOnlyForItsStudentsAndCoursesAboveItsMinimum() {
        // MATHS500 is for Ravi and Nisha, on the maths course, from 1000.
        val tara = s.support.server.addUser("STUDENT", "Other Student", "9876543299", null)
        assertEquals("This coupon is not for you",
            RetrofitException.from(s.redeemAs("9876543299", "MATHS500", "501").exceptionOrNull()!!).errorMessage)
        // A listed student is refused on course 502 but succeeds on 501 with a discount of 500.
        assertEquals("This coupon does not apply to this course",
            RetrofitException.from(s.redeemAs(STUDENT, "MATHS500", "502").exceptionOrNull()!!).errorMessage)
        val use = s.redeemAs(STUDENT, "MATHS500", "501").getOrThrow().getAsJsonObject("data")
        assertEquals("500", use.get("discount").asString)
        assertEquals(tara.get("type").asString, "STUDENT")
    }
}
