package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import com.truecaller.android.sdk.TrueProfile

/**
 * The sign-in step: the user types a mobile number (or email), asks for a one-time code, types
 * the code and verifies it. The host's OtpActionListener talks to the backend.
 */
class OtpFragment : Fragment() {

    /** What the sign-in step asks of its host. */
    interface OtpActionListener {
        fun requestOtp(loginId: String, loginType: Int)

        fun verifyOtp(loginId: String, loginType: Int, otp: String)

        fun requestOtpTrueCaller(loginType: Int, profile: TrueProfile)
    }

    var listener: OtpActionListener? = null

    private lateinit var loginIdView: EditText
    private lateinit var otpView: EditText
    private lateinit var otpGroup: View
    private lateinit var errorView: TextView

    private val loginType: Int get() = requireArguments().getInt(ARG_LOGIN_TYPE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_otp, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loginIdView = view.findViewById(R.id.et_otp_login_id)
        otpView = view.findViewById(R.id.et_otp_code)
        otpGroup = view.findViewById(R.id.ll_otp_code)
        errorView = view.findViewById(R.id.tv_otp_error)
        loginIdView.setHint(if (loginType == 0) R.string.otp_mobile_hint else R.string.otp_email_hint)
        loginIdView.setText(requireArguments().getString(ARG_LOGIN_ID))
        view.findViewById<Button>(R.id.btn_otp_send).setOnClickListener {
            showError(null)
            listener?.requestOtp(loginIdView.text.toString().trim(), loginType)
        }
        view.findViewById<Button>(R.id.btn_otp_verify).setOnClickListener {
            showError(null)
            listener?.verifyOtp(loginIdView.text.toString().trim(), loginType, otpView.text.toString().trim())
        }
    }

    /** The code was sent: the code field is shown and the login id can no longer change. */
    fun showOtpStep() {
        otpGroup.visibility = View.VISIBLE
        loginIdView.isEnabled = false
        otpView.requestFocus()
    }

    fun showError(message: String?) {
        errorView.text = message
        errorView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        private const val ARG_LOGIN_ID = "ARG_LOGIN_ID"
        private const val ARG_LOGIN_TYPE = "ARG_LOGIN_TYPE"

        /** loginType 0 signs in with a mobile number, 1 with an email. */
        fun newInstance(loginId: String?, loginType: Int) = OtpFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_LOGIN_ID, loginId)
                putInt(ARG_LOGIN_TYPE, loginType)
            }
        }
    }
}
