package co.valmera.app.ui.liveClasses.v1.models

import com.google.gson.annotations.SerializedName

/** Starts a live class on the live-class stack: the class's entity name and its live session id. */
data class StartLiveClassRequest(
    @SerializedName("entityName") val entityName: String?,
    @SerializedName("liveSessionId") val liveSessionId: Int
)
