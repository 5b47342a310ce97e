package co.valmera.app.ui.common.chat

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import co.valmera.app.data.model.chatV2.MessageV2

/**
 * Hands an attachment message back to the chat screen once its file is ready to go (result 1 with
 * "message"), or tells it the file could not be read (result 2).
 */
class SendChatMessageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bundle = intent?.getBundleExtra("param_bundle")
        val receiver = bundle?.getParcelable<ResultReceiver>("param_result_receiver")
        val message = bundle?.getParcelable<MessageV2>("param_message")
        val path = message?.messageAttachmentLocalPath
        if (message != null && (path == null || java.io.File(path).exists() || message.messageAttachmentUrl != null)) {
            if (message.messageAttachmentUrl == null && path != null) message.messageAttachmentUrl = android.net.Uri.fromFile(java.io.File(path)).toString()
            receiver?.send(1, Bundle().apply { putParcelable("message", message) })
        } else {
            receiver?.send(2, Bundle())
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
