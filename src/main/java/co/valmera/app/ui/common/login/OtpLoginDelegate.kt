package co.valmera.app.ui.common.login

import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.OtpFragment
import com.truecaller.android.sdk.TrueProfile

/**
 * Checks what the user typed in the sign-in step, as the landing screen checks it, and hands the
 * request to the view model; the screen that hosts the step observes the answers.
 */
class OtpLoginDelegate(
    private val activity: BaseActivity,
    private val fragment: OtpFragment?,
    private val viewModel: LoginViewModel
) : OtpFragment.OtpActionListener {

    override fun requestOtp(loginId: String, loginType: Int) {
        val error = check(loginId, loginType)
        if (error != null) return refuse(error)
        viewModel.requestOtp(loginId, loginType == EMAIL)
    }

    override fun verifyOtp(loginId: String, loginType: Int, otp: String) {
        if (!otp.matches(Regex("\\d{4,6}"))) return refuse(activity.getString(R.string.otp_enter_code))
        viewModel.verifyOtp(loginId, loginType == EMAIL, otp)
    }

    /** A Truecaller profile carries a verified number, so the code is asked for that number. */
    override fun requestOtpTrueCaller(loginType: Int, profile: TrueProfile) {
        requestOtp(profile.phoneNumber.orEmpty().takeLast(10), 0)
    }

    private fun check(loginId: String, loginType: Int): String? {
        if (loginType == EMAIL) {
            return if (loginId.matches(EMAIL_REGEX)) null else activity.getString(R.string.check_entered_email)
        }
        val regex = viewModel.getDataManager().orgSettings?.data?.mobileRegex?.let { Regex(it) } ?: MOBILE_REGEX
        return if (loginId.matches(regex)) null else activity.getString(R.string.check_entered_number)
    }

    private fun refuse(message: String) {
        fragment?.showError(message) ?: activity.showMessage(message)
    }

    companion object {
        private const val EMAIL = 1
        private val EMAIL_REGEX = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val MOBILE_REGEX = Regex("\\d{10}")
    }
}
