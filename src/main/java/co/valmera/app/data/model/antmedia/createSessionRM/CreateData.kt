package co.valmera.app.data.model.antmedia.createSessionRM

import com.google.gson.annotations.SerializedName

/** The answer to creating a session on the new live stack: the session made and a message. */
data class CreateData(
    @SerializedName("session") val session: CreatedSession = CreatedSession(),
    @SerializedName("message") val message: String = ""
)

/** A session just created: whether the tutor's hours allow it, and its id and title. */
data class CreatedSession(
    @SerializedName("liveSessionId") val liveSessionId: Int? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("isLiveClassEliglible") val isLiveClassEliglible: Int = 1,
    @SerializedName("showRechargeButton") val showRechargeButton: Int = 0
)
