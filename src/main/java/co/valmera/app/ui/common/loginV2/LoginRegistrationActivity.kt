/*
 * Hosts the one-time-code step in fl_login_container and sets an OtpLoginDelegate as its listener,
 * so each button press is checked and then passed to LoginViewModel. Two LiveData streams come
 * back. A successful code request reveals the code field. A successful verification restarts the
 * landing screen and finishes this one. Both streams show pb_login only while loading and put
 * errors in the fragment's error line, falling back to otp_failed when the error carries no
 * message.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.login.LoginViewModel
import co.valmera.app.ui.common.login.OtpLoginDelegate

/**
 * Sign-in by one-time code, opened from the landing screen through DeepLinkHandler's
 * UTIL_LOGIN_REGISTRATION route. A verified code keeps the session and hands back to the
 * landing screen, which opens the home of the user's role.
 */
class LoginRegistrationActivity : BaseActivity() {

    private lateinit var viewModel: LoginViewModel
    private lateinit var otpFragment: OtpFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_registration)
        viewModel = ViewModelProvider(this, viewModelFactory)[LoginViewModel::class.java]

        // After recreation the fragment manager has already restored the fragment, so it is reused
        // with whatever it holds. Only when none is found is one built from the intent extras, and
        // commitNow attaches it before the listener is set on it.
        otpFragment = supportFragmentManager.findFragmentById(R.id.fl_login_container) as? OtpFragment
            ?: OtpFragment.newInstance(intent.getStringExtra(PARAM_LOGIN_ID), intent.getIntExtra(PARAM_LOGIN_TYPE, 0))
                .also { supportFragmentManager.beginTransaction().replace(R.id.fl_login_container, it).commitNow() }
        // The listener is a plain field that does not survive recreation, so it is set again on
        // every onCreate, for a reused fragment too.
        otpFragment.listener = OtpLoginDelegate(this, otpFragment, viewModel)

        val progress = findViewById<View>(R.id.pb_login)
        viewModel.otpRequestLiveData.observe(this) {
            progress.visibility = if (it.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (it.status) {
                // showOtpStep also locks the login id field, so the id that is verified is the one
                // the code was sent to.
                ResourceStatus.SUCCESS -> otpFragment.showOtpStep()
                ResourceStatus.ERROR -> otpFragment.showError(it.error?.localizedMessage ?: getString(R.string.otp_failed))
                else -> {}
            }
        }
        viewModel.otpVerifyLiveData.observe(this) {
            progress.visibility = if (it.status == ResourceStatus.LOADING) View.VISIBLE else View.GONE
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    startActivity(LoginLandingActivity.createRestartIntent(this))
                    // Finishing removes this screen, so going back from the next screen does not
                    // return to the sign-in step.
                    finish()
                }
                ResourceStatus.ERROR -> otpFragment.showError(it.error?.localizedMessage ?: getString(R.string.otp_failed))
                else -> {}
            }
        }
    }

    companion object {
        const val PARAM_LOGIN_ID = "PARAM_LOGIN_ID"
        const val PARAM_LOGIN_TYPE = "PARAM_LOGIN_TYPE"

        /** loginIdOrType is the id to prefill, or the login type (0 mobile, 1 email) when there is none. */
        fun createIntent(context: Context, loginIdOrType: String?): Intent {
            val loginType = when {
                loginIdOrType == "1" || loginIdOrType?.contains("@") == true -> 1
                else -> 0
            }
            val loginId = loginIdOrType?.takeIf { it != "0" && it != "1" }
            return Intent(context, LoginRegistrationActivity::class.java)
                .putExtra(PARAM_LOGIN_ID, loginId)
                .putExtra(PARAM_LOGIN_TYPE, loginType)
        }
    }
}
