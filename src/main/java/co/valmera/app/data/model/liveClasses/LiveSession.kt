package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/**
 * A live class as the backend answers it when created or started: its id and title, whether the
 * tutor's hours allow it, and how to join its room (flat on the old stack, under agora on the new).
 */
class LiveSession {
    @SerializedName("liveSessionId") var liveSessionId: Int? = null
    @SerializedName("sessionId") var sessionId: Int? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("tutorName") var tutorName: String? = null
    @SerializedName("tutorUserId") var tutorUserId: Int? = null
    @SerializedName("expectedDuration") var expectedDuration: Long? = null
    @SerializedName("isScheduled") var isScheduled: Int? = null
    @SerializedName("scheduleTime") var scheduleTime: Long? = null
    @SerializedName("isHostedOnWeb") var isHostedOnWeb: Int? = null
    @SerializedName("showVideo") var showVideo: Int? = null
    @SerializedName("entityType") var entityType: String? = null
    @SerializedName("entityId") var entityId: Int? = null
    @SerializedName("entityIds") var entityIds: ArrayList<Int>? = null
    @SerializedName("courseIds") var courseIds: ArrayList<Int>? = null
    @SerializedName("batchCode") var batchCode: String? = null
    @SerializedName("isLiveClassEliglible") var isLiveClassEliglible: Int? = null
    @SerializedName("showRechargeButton") var showRechargeButton: Int? = null
    @SerializedName("stackType") var stackType: String? = null
    @SerializedName("uid") var uid: Int? = null
    @SerializedName("appId") var appId: String? = null
    @SerializedName("channelName") var channelName: String? = null
    @SerializedName("agoraId") var agoraId: String? = null
    @SerializedName("chatId") var chatId: String? = null
    @SerializedName("showAspectRatio") var showAspectRatio: Int? = null
    @SerializedName("showFaceDetection") var showFaceDetection: Int? = null
    @SerializedName("orientationMode") var orientationMode: Int? = null
    @SerializedName("lowQuality") var lowQuality: Int? = null
    @SerializedName("cameraProfileMobile") var cameraProfileMobile: String? = null
    @SerializedName("agora") var agora: AgoraRoom? = null
    @SerializedName("textAnimationEnabled") var textAnimationEnabled: Int? = null
    @SerializedName("logoAnimationEnabled") var logoAnimationEnabled: Int? = null

    /** 1 when the user's name and id float over the video (a watermark), else 0. */
    fun isTextAnimationEnabled(): Int = textAnimationEnabled ?: 0

    /** 1 when the org's logo floats over the video, else 0. */
    fun isLogoAnimationEnabled(): Int = logoAnimationEnabled ?: 0

    /** How to join the room on the new stack. */
    class AgoraRoom {
        @SerializedName("appId") var appId: String? = null
        @SerializedName("channelName") var channelName: String? = null
        @SerializedName("agoraId") var agoraId: String? = null
        @SerializedName("chatId") var chatId: String? = null
        @SerializedName("showAspectRatio") var showAspectRatio: Int? = null
        @SerializedName("showFaceDetection") var showFaceDetection: Int? = null
        @SerializedName("orientationMode") var orientationMode: Int? = null
        @SerializedName("lowQuality") var lowQuality: Int? = null
        @SerializedName("cameraProfileMobile") var cameraProfileMobile: String? = null
    }
}
