/*
 * Exercises BasePresenter through RecordingView, which logs each view callback as a string so
 * tests can assert the exact order of calls. The error-handling tests need no backend: they pass
 * RetrofitExceptions built from HTTP statuses or IO errors and check the view calls and
 * ValmeraApplication.retryCount. That counter is static, so it is reset before and after each
 * test. The backend tests create an AppTestSupport through backend(), sign in through DataManager
 * with an OTP, call presenter methods that reach the network, and poll with waitUntil until the
 * expected callback is logged.
 */
package co.valmera.app.ui.base

import android.content.Context
import android.os.Bundle
import co.valmera.app.AppTestSupport
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.network.config.OrgConfig
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppConstants.ErrorType
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class BasePresenterTest {

    /** A screen that only writes down what its presenter asked of it. */
    class RecordingView(private val context: Context) : CouponHelpView {
        /**
         * Every callback appends here in call order; tests compare the whole list, so an extra or
         * missing call fails them.
         */
        val calls = mutableListOf<String>()
        var feeSettings: FeeSettingsModel? = null
        var lead: CreateLeadResponse? = null

        override fun showLoading() { calls += "showLoading" }
        override fun hideLoading() { calls += "hideLoading" }
        override fun showProgress() { calls += "showProgress" }
        override fun hideProgress() { calls += "hideProgress" }
        override fun showMessage(message: String?) { calls += "showMessage:$message" }
        /**
         * Resource ids are resolved to text, so entries compare equal to app.getString of the same
         * id.
         */
        override fun showMessage(message: Int) { calls += "showMessage:${context.getString(message)}" }
        override fun showErrorMessage(message: String?) { calls += "showErrorMessage:$message" }
        override fun showError(message: String?) { calls += "showError:$message" }
        override fun showStringRes(message: Int) { calls += "showStringRes:${context.getString(message)}" }
        override fun showApiError(bundle: Bundle?, retryApi: String?, errorType: Int?) {
            // Maps the error type number back to its ErrorType name, giving entries such as
            // "showApiError:API_X:INTERRUPTION"; first throws, failing the test, if the presenter
            // passes a type no ErrorType has.
            calls += "showApiError:$retryApi:${ErrorType.values().first { it.value == errorType }}"
        }
        override fun openActivityOnTokenExpire() { calls += "openActivityOnTokenExpire" }
        override fun navigateToLogin() { calls += "navigateToLogin" }
        override fun getOrgId(): String = OrgConfig.getOrgId()
        override fun getContext(): Context = context
        override fun getApplicationContext(): Context = context.applicationContext
        override fun isNetworkConnected(): Boolean = true
        override fun hideKeyboard() {}
        override fun onOrgDetailsLoaded() { calls += "onOrgDetailsLoaded" }
        override fun showFeeSettingsContent() { calls += "showFeeSettingsContent" }
        /**
         * Keeps the model as well as logging the call, so tests can read the tax it carried.
         */
        override fun showFeeSettings(feeSettingsModel: FeeSettingsModel?) {
            calls += "showFeeSettings"
            feeSettings = feeSettingsModel
        }
        override fun onFeeLoadFailed() { calls += "onFeeLoadFailed" }
        override fun onLeadCreated(createLeadResponse: CreateLeadResponse?) {
            calls += "onLeadCreated"
            lead = createLeadResponse
        }
    }

    private lateinit var app: ValmeraApplication
    private lateinit var dataManager: DataManager
    private lateinit var view: RecordingView
    private lateinit var presenter: BasePresenter<RecordingView>
    /**
     * Nullable because only backend tests create a support; tearDown closes it only when one was
     * made.
     */
    private var support: AppTestSupport? = null

    @Before
    fun setUp() {
        // retryCount is global across tests, so it starts every test at zero.
        ValmeraApplication.retryCount = 0
        app = RuntimeEnvironment.getApplication() as ValmeraApplication
        dataManager = app.appComponent.dataManager()
        view = RecordingView(app)
        // A real DataManager from the app component, with a fresh SchedulerProvider and
        // CompositeDisposable; the view is attached before any presenter call.
        presenter = BasePresenter(dataManager, SchedulerProvider(), CompositeDisposable())
        presenter.attachView(view)
    }

    @After
    fun tearDown() {
        // The presenter is detached before the backend is closed.
        presenter.detach()
        support?.close()
        ValmeraApplication.retryCount = 0
    }

    /**
     * Builds the RetrofitException a failed call with this status and JSON body would produce; the
     * body defaults to an empty object.
     */
    private fun httpError(status: Int, body: String = "{}"): RetrofitException =
        RetrofitException.from(HttpException(Response.error<Any>(status, ResponseBody.create(MediaType.parse("application/json"), body))))

    /**
     * Records the support so tearDown can close it.
     */
    private fun backend(): AppTestSupport = AppTestSupport().also { support = it }

    /** Signs in as the user with this mobile through the backend and keeps the session as the login screen does. */
    private fun signIn(support: AppTestSupport, mobile: String): JsonObject {
        dataManager.requestOtp(mobile, false).subscribeOn(Schedulers.io()).blockingGet()
        // The OTP is read from what the test server last issued for this mobile.
        val answer = dataManager.verifyOtp(mobile, false, support.server.lastOtpFor(mobile)).subscribeOn(Schedulers.io()).blockingGet()
        val details = answer.getAsJsonObject("data")
        // Stores the tokens from the answer's "data" object, which is returned so tests can parse
        // it as other login types.
        presenter.saveAuthTokens(Gson().fromJson(details, UserLoginDetails::class.java))
        return details
    }

    // ---- handleApiError ----

    @Test
    fun gatewayErrorsRaiseTheRetryCountThreeTimesThenReportAnInterruption() {
        // Each 502 raises the count, 1 then 2 then 3, and is shown as SOMETHING_WENT_WRONG.
        repeat(3) { presenter.handleApiError(httpError(502), null, "API_X") }
        assertEquals(3, ValmeraApplication.retryCount)
        assertEquals(List(3) { "showApiError:API_X:SOMETHING_WENT_WRONG" }, view.calls)

        view.calls.clear()
        // A fourth 502 with the count already at 3 is reported as INTERRUPTION, and the count
        // stays at 3.
        presenter.handleApiError(httpError(502), null, "API_X")
        assertEquals(listOf("showApiError:API_X:INTERRUPTION"), view.calls)
        assertEquals(3, ValmeraApplication.retryCount)
    }

    @Test
    fun timeoutsShareTheGatewayCounterAndOtherErrorsDoNot() {
        // A 503, a timeout and a 504 all advance the same counter to 3; the next timeout hits the
        // limit and its call is cleared unchecked.
        presenter.handleApiError(httpError(503), null, "API_X")
        presenter.handleApiError(RetrofitException.from(SocketTimeoutException("timeout")), null, "API_X")
        presenter.handleApiError(httpError(504), null, "API_X")
        assertEquals(3, ValmeraApplication.retryCount)
        presenter.handleApiError(RetrofitException.from(SocketTimeoutException("timeout")), null, "API_X")

        view.calls.clear()
        // Four errors produce three entries: 510 gives UPDATE_MODE, 500 and the IO error give
        // SOMETHING_WENT_WRONG, and null reaches the view not at all; none of them changes the
        // count.
        presenter.handleApiError(httpError(510), null, "API_X")
        presenter.handleApiError(httpError(500), null, "API_X")
        presenter.handleApiError(RetrofitException.from(java.io.IOException("no route")), null, "API_X")
        presenter.handleApiError(null, null, "API_X")
        assertEquals(
            listOf("showApiError:API_X:UPDATE_MODE", "showApiError:API_X:SOMETHING_WENT_WRONG", "showApiError:API_X:SOMETHING_WENT_WRONG"),
            view.calls
        )
        assertEquals(3, ValmeraApplication.retryCount)
    }

    // ---- showErrorMessage ----

    @Test
    fun anHttpErrorShowsTheServersMessageAndOthersTheAppsOwn() {
        // A 422 with a JSON message shows the server's text; a 500 whose body is not JSON, a
        // timeout and null each fall back to one of the app's own string resources.
        presenter.showErrorMessage(httpError(422, """{"message":"The smallest recharge is 100 SMS"}"""), null, "API_X")
        presenter.showErrorMessage(httpError(500, "not json"), null, "API_X")
        presenter.showErrorMessage(RetrofitException.from(SocketTimeoutException("timeout")), null, "API_X")
        presenter.showErrorMessage(null, null, "API_X")
        assertEquals(
            listOf(
                "showErrorMessage:The smallest recharge is 100 SMS",
                "showStringRes:" + app.getString(R.string.some_error),
                "showStringRes:" + app.getString(R.string.connection_error),
                "showStringRes:" + app.getString(R.string.api_default_error)
            ),
            view.calls
        )
    }

    @Test
    fun anUnknownCallToRetryGoesBackToTheView() {
        // A retry for an API name the presenter does not handle goes back to the view as
        // SOMETHING_WENT_WRONG.
        presenter.retryFailedCall(Bundle(), "API_SOMETHING_ELSE")
        assertEquals(listOf("showApiError:API_SOMETHING_ELSE:SOMETHING_WENT_WRONG"), view.calls)
    }

    // ---- the backend through DataManager ----

    @Test
    fun anExpiredSessionIsRefreshedAndTheOrgDetailsCallRetried() {
        val support = backend()
        signIn(support, "9876543210")
        assertNotNull(dataManager.refreshToken)
        // Replaces the signed-in token with one the backend rejects, while keeping the refresh
        // token.
        dataManager.setAuthToken("no-longer-valid")
        // Set above zero so the test can show that the successful retry resets it.
        ValmeraApplication.retryCount = 2

        presenter.fetchOrgDetails()
        support.waitUntil("the org details after a refresh") { "onOrgDetailsLoaded" in view.calls }

        // The refresh produced a new token with an expiry in the future, and the org details call
        // then succeeded.
        assertNotEquals("no-longer-valid", dataManager.authToken)
        assertTrue(dataManager.tokenExpiryTime > System.currentTimeMillis())
        assertTrue(dataManager.isLoggedInSessionValid)
        assertEquals(0, ValmeraApplication.retryCount)
        assertEquals("valmera", presenter.organizationDetails.orgCode)
        assertEquals(101, presenter.organizationDetails.orgId)
    }

    @Test
    fun feeSettingsAreTheTutorsOwnOrTheOrgsAndAreCached() {
        val support = backend()
        signIn(support, "9876543210")
        // Read straight after sign-in, before any fee settings have arrived.
        assertEquals(-1f, presenter.storedFloatValue)
        // No fetch is called here: the view receives showFeeSettings after sign-in alone, with the
        // org's settings.
        support.waitUntil("the org's fee settings") { "showFeeSettings" in view.calls }
        assertEquals(18f, dataManager.cachedFloat)
        // Settings stored from the org, not a tutor, leave the caretaker tutor id at -1.
        assertEquals(-1, dataManager.caretakerTutorId)
        assertEquals(18f, presenter.storedFloatValue)

        view.calls.clear()
        // Fetching for tutor 1 replaces the cached tax 18 with that tutor's 12 and records tutor
        // id 1.
        presenter.fetchFeeSettings(1)
        support.waitUntil("tutor 1's fee settings") { "showFeeSettings" in view.calls }
        // Progress is hidden before the content is shown.
        assertEquals(listOf("showProgress", "hideProgress", "showFeeSettingsContent", "showFeeSettings"), view.calls)
        assertEquals(12f, view.feeSettings!!.feeSettings!!.tax)
        assertEquals(12f, dataManager.cachedFloat)
        assertEquals(1, dataManager.caretakerTutorId)

        view.calls.clear()
        // The backend has no tutor 2, so after progress is hidden the view gets a generic message,
        // onFeeLoadFailed, then the server's own message.
        presenter.fetchFeeSettings(2)
        support.waitUntil("the refusal") { "onFeeLoadFailed" in view.calls }
        assertEquals(
            listOf(
                "showProgress", "hideProgress", "showMessage:" + app.getString(R.string.error_fetching_tax_settings),
                "onFeeLoadFailed", "showErrorMessage:No such tutor in this organisation"
            ),
            view.calls
        )
    }

    @Test
    fun aPaymentLeadIsCreatedOrItsRefusalShown() {
        val support = backend()
        signIn(support, "9876543211")
        // Instalment 7 gives a lead whose message comes from the backend; instalment 0 is refused
        // and shown through showError.
        presenter.createPaymentLead(7)
        support.waitUntil("the lead") { "onLeadCreated" in view.calls }
        assertEquals("We will get in touch with you shortly", view.lead!!.message)

        view.calls.clear()
        presenter.createPaymentLead(0)
        support.waitUntil("the refusal") { view.calls.any { it.startsWith("showError:") } }
        assertEquals(listOf("showProgress", "hideProgress", "showError:No such instalment"), view.calls)
    }

    @Test
    fun aLoginAnswerIsSavedAsTheSignedInUser() {
        val support = backend()
        val details = signIn(support, "9876543210")
        // The same "data" object is parsed both as user and as tutor details.
        presenter.saveUserLoginDetails(Gson().fromJson(details, UserLoginDetails::class.java))
        presenter.saveTutorLoginDetails(Gson().fromJson(details, TutorLoginDetails::class.java))

        assertTrue(presenter.isTutor)
        assertFalse(presenter.isStudent || presenter.isParent || presenter.isGuestUser)
        assertEquals(AppConstants.UserRole.TUTOR.value, presenter.userRole)
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_IN.type, dataManager.loginMode)
        val user = presenter.currentUser
        assertEquals(1, user.id)
        assertEquals("Asha Tutor", user.name)
        // The stored mobile is expected with a leading "+".
        assertEquals("+9876543210", presenter.mobile2)
        assertEquals("asha@valmera.test", presenter.email2)
        assertEquals(AppConstants.UserType.TUTOR.value, user.type)
        assertEquals(101, presenter.organizationInfo.orgId)
    }

    @Test
    fun aParentsFirstChildIsSelectedUnlessTheSelectionIsStillAChild() {
        val support = backend()
        val details = signIn(support, "9876543212")
        val parent = Gson().fromJson(details, ParentLoginDetails::class.java)
        presenter.saveUserLoginDetails(Gson().fromJson(details, UserLoginDetails::class.java))
        // Selects a child id the parent does not have before saving, so saving must replace it.
        dataManager.setSelectedChildId(99)
        // Saving picks the first child, id 2, because 99 is not one of the parent's children.
        presenter.saveParentLoginDetails(parent)

        assertTrue(presenter.isParent)
        assertEquals(2, dataManager.selectedChildId)
        assertTrue(presenter.hasStudentWithId(2))
        assertFalse(presenter.hasStudentWithId(99))
        dataManager.setSelectedChildId(-1)
        // With no child selected, ensureChildSelected selects id 2 again and returns true.
        assertTrue(presenter.ensureChildSelected())
        assertEquals(2, dataManager.selectedChildId)
    }

    /** performLogout itself needs Firebase, which is not set up under Robolectric; these are the steps it takes on DataManager. */
    @Test
    fun theLogoutStepsEndTheSessionHereAndOnTheBackend() {
        val support = backend()
        val details = signIn(support, "9876543211")
        presenter.saveUserLoginDetails(Gson().fromJson(details, UserLoginDetails::class.java))
        val token = dataManager.authToken
        // Registers a push token so the later clearing of the sent flag can be checked.
        dataManager.registerPushToken(token, presenter.buildDeviceTokenRequest("device-1", true))
            .subscribeOn(Schedulers.io()).blockingGet()
        dataManager.setPushToken("device-1")
        dataManager.setPushTokenSaved(true)
        assertTrue(dataManager.isFcmTokenSent)

        // Switching to logged-out invalidates the session at once, before any backend call.
        dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_OUT)
        assertFalse(dataManager.isLoggedInSessionValid)
        dataManager.clearDatabase()
        dataManager.logLogoutEvent(dataManager.userName, dataManager.orgCode, dataManager.userPhone)
        // Polls the backend with the old token: a successful answer keeps waiting, and waiting
        // ends only when the backend answers 401, showing the logout event ended the session
        // there.
        support.waitUntil("the backend to end the session") {
            try {
                dataManager.getOrgDetails(token).subscribeOn(Schedulers.io()).blockingGet()
                false
            } catch (e: RetrofitException) {
                e.statusCode == 401
            }
        }
        // clearCache clears both the logged-in state and the push-token-sent flag, while the login
        // mode stays logged out.
        dataManager.clearCache()
        assertFalse(dataManager.isUserLoggedIn)
        assertFalse(dataManager.isFcmTokenSent)
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_OUT.type, dataManager.loginMode)

        // clearUserData resets the mobile to an empty string and the user id to -1.
        dataManager.clearUserData()
        assertEquals("", dataManager.userMobile)
        assertEquals(-1, dataManager.userIdValue)
    }
}
