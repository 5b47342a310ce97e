package co.valmera.app.ui.batch.v1.model

import com.google.gson.annotations.SerializedName

/** Stops a batch's live session: the room (the batch's entity name) and the live session id. */
data class StopBatchLive(
    @SerializedName("roomId") val roomId: String?,
    @SerializedName("liveSessionId") val liveSessionId: Int
)
