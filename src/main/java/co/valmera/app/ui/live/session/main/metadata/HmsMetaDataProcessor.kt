package co.valmera.app.ui.live.session.main.metadata

import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.ui.antmedia.ui.session.helpers.participants.SessionHolder
import co.valmera.app.utils.Logger
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage

/**
 * Publishes the session's metadata (pinned chat, private chat, blocked users, hand raise, mic and
 * camera) to the room: it becomes the room's session metadata and every peer is told with a
 * SESSION_METADATA_UPDATED message. onSuccess gets the values published; onFailure gets the error
 * when no room is joined or the room refused them.
 */
object HmsMetaDataProcessor {

    private const val TAG = "HmsMetaDataProcessor"

    const val SESSION_METADATA_UPDATED = "SESSION_METADATA_UPDATED"

    @JvmStatic
    fun processMetaData(
        values: HMSMetaDataValues,
        onSuccess: (HMSMetaDataValues) -> Unit,
        onFailure: (HMSException) -> Unit
    ) {
        val sdk = SessionHolder.getHmsSdk()
        if (sdk?.room == null) {
            Logger.e(TAG, "processMetaData: no room joined")
            onFailure(HMSException(400, "NOT_JOINED", "No room joined", null))
            return
        }
        sdk.setSessionMetaData(Gson().toJson(values), object : HMSActionResultListener {
            override fun onSuccess() {
                sdk.sendBroadcastMessage("", SESSION_METADATA_UPDATED, object : HMSMessageResultListener {
                    override fun onSuccess(hmsMessage: HMSMessage) {
                        Logger.d(TAG, "processMetaData: room told")
                    }

                    override fun onError(error: HMSException) {
                        Logger.e(TAG, "processMetaData: room not told: ${error.message}")
                    }
                })
                onSuccess(values)
            }

            override fun onError(error: HMSException) {
                Logger.e(TAG, "processMetaData: ${error.message}")
                onFailure(error)
            }
        })
    }
}
