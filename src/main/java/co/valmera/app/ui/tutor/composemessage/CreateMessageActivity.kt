/*
 * Lets the user type an SMS for the recipients named in the intent, then sends it along with the
 * enquiry selection passed in as a JSON string. Send rejects a message that is empty after
 * trimming; otherwise CreateMessageViewModel.sendEnquirySms adds the text to that JSON and posts
 * it. sentLiveData then drives the screen. On success, a toast gives the number sent and the
 * screen closes with RESULT_OK. An error keeps the screen open and shows its message.
 */
package co.valmera.app.ui.tutor.composemessage

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus

/**
 * Writes an SMS to the enquiries the list picked ("PARAM_ENQUIRY_JSON", shown to the user as
 * "PARAM_MULTI_ENQUIRY_SMS_RECIPIENT_LABEL") and sends it; closes with RESULT_OK once sent.
 */
class CreateMessageActivity : BaseActivity() {

    private lateinit var viewModel: CreateMessageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_message)
        setTitle(R.string.enquiry_message)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this, viewModelFactory)[CreateMessageViewModel::class.java]
        // A missing label shows as an empty string in the heading, not as "null".
        findViewById<TextView>(R.id.tv_message_recipients).text =
            getString(R.string.enquiry_message_to, intent.getStringExtra("PARAM_MULTI_ENQUIRY_SMS_RECIPIENT_LABEL").orEmpty())
        val message = findViewById<EditText>(R.id.et_message)
        findViewById<Button>(R.id.b_send_message).setOnClickListener {
            val text = message.text.toString().trim()
            if (text.isEmpty()) {
                showToast(R.string.enquiry_enter_message)
            } else {
                // The JSON is read from the intent on each tap; without it, the view model sends
                // only the message.
                viewModel.sendEnquirySms(intent.getStringExtra("PARAM_ENQUIRY_JSON"), text)
            }
        }
        viewModel.sentLiveData.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // Falls back to 0 when the answer lacks data or data.sent, so the toast still
                    // appears.
                    val sent = resource.data?.getAsJsonObject("data")?.get("sent")?.asInt ?: 0
                    showToast(getString(R.string.enquiry_message_sent, sent))
                    // Set before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK)
                    finish()
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                    showErrorMessage(resource.error?.localizedMessage)
                }
                else -> {}
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
