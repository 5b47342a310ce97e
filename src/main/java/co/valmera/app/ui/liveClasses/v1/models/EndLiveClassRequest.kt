package co.valmera.app.ui.liveClasses.v1.models

import com.google.gson.annotations.SerializedName

/** Ends a live class on the live-class stack: the class's entity name and its live session id. */
data class EndLiveClassRequest(
    @SerializedName("entityName") val entityName: String?,
    @SerializedName("liveSessionId") val liveSessionId: Int
)
