/*
 * Collects the text of an announcement for a single batch and passes it on as a bundle. On Send,
 * the trimmed text is checked first. It is then packed together with the notice kind, the single
 * notice type and a batch model that carries only the code. The screen closes at once, without
 * waiting for the send to finish.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batch.notices.send.SendNoticeTask
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendNewNoticeService

/**
 * A new announcement for one batch (extra "PARAM_BATCH_CODE"): its text, handed to
 * SendNewNoticeService, which sends it and tells its progress in notifications.
 */
class SendNoticeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_notice)
        setTitle(R.string.announcements)
        findViewById<Button>(R.id.b_send_notice).setOnClickListener {
            val text = findViewById<EditText>(R.id.et_notice_text).text.toString().trim()
            // Text that is blank or only whitespace stops here, so the service is never started
            // with an empty notice from this screen.
            if (text.isEmpty()) {
                showToast(R.string.notice_empty)
                return@setOnClickListener
            }
            // Only the code is filled in. If the extra is missing, the batch carries a null code.
            val batch = BatchBaseModel().apply { batchCode = intent.getStringExtra(PARAM_BATCH_CODE) }
            val bundle = Bundle().apply {
                putString(SendNoticeTask.PARAM_KIND, SendNoticeTask.KIND_BATCH)
                putString(SendNoticeTask.PARAM_TEXT, text)
                // Only one notice type, "APP", is requested.
                putStringArrayList(SendNoticeTask.PARAM_NOTICE_TYPES, arrayListOf("APP"))
                putParcelableArrayList(SendNoticeTask.PARAM_BATCHES, arrayListOf(batch))
            }
            // The bundle goes under the "param_bundle" key, so the service has to read that same
            // name.
            startService(Intent(this, SendNewNoticeService::class.java).putExtra("param_bundle", bundle))
            showToast(R.string.notice_sending)
            // The activity finishes right away, and the sending carries on in the service.
            finish()
        }
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"

        @JvmStatic
        fun createIntent(context: Context, batchCode: String?): Intent =
            Intent(context, SendNoticeActivity::class.java).putExtra(PARAM_BATCH_CODE, batchCode)
    }
}
