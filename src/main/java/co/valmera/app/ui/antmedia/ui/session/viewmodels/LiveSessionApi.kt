package co.valmera.app.ui.antmedia.ui.session.viewmodels

import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.batch.v1.model.StopBatchLive
import co.valmera.app.ui.liveClasses.v1.models.EndLiveClassRequest
import co.valmera.app.ui.liveClasses.v1.models.StartLiveClassRequest
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend calls of the live session room (the 100ms stack): joining (the room, its token and
 * the user's role in it), starting and ending, the session's settings and state, its HLS and RTMP
 * addresses and recording, polls and raised hands.
 */
interface LiveSessionApi {

    /** Joins the session's room; body "liveSessionId", "entityName", "entityType", "rejoin". */
    @POST("v3/live-sessions/join")
    fun join(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JoinHmsSessionResponseV3>

    /** As join, answered in the older shape. */
    @POST("v1/live-sessions/join")
    fun joinV1(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JoinHMSSessionResponseModel>

    /** The tutor starts the session (a student attends it); body "liveSessionId", "mode", "isAgora". The room token answers. */
    @POST("v1/live-sessions/start")
    fun start(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<TokenResponse>

    @POST("v1/live-sessions/live-class/start")
    fun startLiveClass(@Header("Authorization") auth: String?, @Body body: StartLiveClassRequest): Single<TokenResponse>

    /** The tutor ends the session (a student leaves it); body "liveSessionId", "reason", "isAgora". */
    @POST("v1/live-sessions/end")
    fun end(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<EndLiveClassResponseModel>

    @POST("v1/live-sessions/live-class/end")
    fun endLiveClass(@Header("Authorization") auth: String?, @Body body: EndLiveClassRequest): Single<EndLiveClassResponseModel>

    @POST("v1/live-sessions/batch/stop")
    fun stopBatchLive(@Header("Authorization") auth: String?, @Body body: StopBatchLive): Single<EndLiveClassResponseModel>

    /** The session as it stands (title, duration, stream key...): the tutor's own, or one to rejoin. */
    @GET("v1/live-sessions/existing")
    fun existing(
        @Header("Authorization") auth: String?, @Query("liveSessionId") liveSessionId: Int,
        @Query("entityType") entityType: String?, @Query("isAgora") isAgora: Int?
    ): Single<GetExistingSessionResponseModel>

    /** A student attends the session; body "liveSessionId", "entityId", "type", "title", "mode", "isAgora". */
    @POST("v1/live-sessions/attend")
    fun attend(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<GetExistingSessionResponseModel>

    @GET("v1/live-sessions/settings")
    fun settings(@Header("Authorization") auth: String?, @Query("liveSessionId") liveSessionId: Int): Single<SettingsResponse>

    @GET("v1/live-sessions/state")
    fun state(@Header("Authorization") auth: String?, @Query("liveSessionId") liveSessionId: Int): Single<StateResponse>

    /** The user is in the room or has left it; body "liveSessionId", "connected". The room's head count answers. */
    @POST("v1/live-sessions/presence")
    fun presence(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<StateResponse>

    /** The address of the session's HLS stream. */
    @GET("v1/live-sessions/stream-url")
    fun streamUrl(@Header("Authorization") auth: String?, @Query("liveSessionId") liveSessionId: Int): Single<StreamUrlResponse>

    /** Where the session's stream is pushed for recording; body "liveSessionId", "hlsUrl". */
    @POST("v1/live-sessions/rtmp")
    fun rtmpUrl(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<StreamUrlResponse>

    /** The tutor publishes the session's stream under its key; body "liveSessionId", "streamKey". */
    @POST("v1/live-sessions/publish")
    fun publish(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/live-sessions/recording")
    fun recording(@Header("Authorization") auth: String?, @Query("liveSessionId") liveSessionId: Int): Single<RecordingResponse>

    /** The tutor puts a poll to the session; body "liveSessionId", "pollId", "question", "duration", "options". */
    @POST("v1/live-sessions/polls")
    fun createPoll(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<PollResponse>

    @POST("v1/live-sessions/polls/answer")
    fun answerPoll(@Header("Authorization") auth: String?, @Body body: SubmitPollData): Single<BaseResponseModel>

    /** A student raises or withdraws a hand, or the tutor accepts or rejects one; body "liveSessionId", "status", "userId". */
    @POST("v1/live-sessions/hand-raise")
    fun handRaise(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<HandRaiseResponse>

    class TokenResponse : BaseResponseModel() {
        @SerializedName("data") var data: Token? = null
    }

    class Token {
        @SerializedName("token") var token: String? = null
        @SerializedName("roomId") var roomId: String? = null
        @SerializedName("role") var role: String? = null
    }

    class StreamUrlResponse : BaseResponseModel() {
        @SerializedName("data") var data: String? = null
    }

    class RecordingResponse : BaseResponseModel() {
        @SerializedName("data") var data: Recording? = null
    }

    class Recording {
        /** "recording", "not_recording" or "stopped". */
        @SerializedName("status") var status: String? = null
        @SerializedName("video") var video: Boolean = false
        @SerializedName("hls") var hls: Boolean = false
    }

    class SettingsResponse : BaseResponseModel() {
        @SerializedName("data") var data: Settings? = null
    }

    /** What the session allows and shows, as the org set it up. */
    class Settings {
        @SerializedName("chatEnabled") var chatEnabled: Boolean = true
        @SerializedName("chatTutorOnly") var chatTutorOnly: Boolean = false
        @SerializedName("participantCount") var participantCount: Boolean = true
        @SerializedName("formattedCount") var formattedCount: Boolean = false
        @SerializedName("watermark") var watermark: Int = 0
        @SerializedName("audioAllowed") var audioAllowed: Boolean = true
        @SerializedName("videoAllowed") var videoAllowed: Boolean = true
        @SerializedName("studentAudio") var studentAudio: Boolean = true
        @SerializedName("hlsEnabled") var hlsEnabled: Boolean = true
        @SerializedName("durationLimit") var durationLimit: Long = 0
    }

    class StateResponse : BaseResponseModel() {
        @SerializedName("data") var data: State? = null
    }

    class State {
        @SerializedName("live") var live: Boolean = false
        @SerializedName("ended") var ended: Boolean = false
        /** Everyone in the room now, the tutor too. */
        @SerializedName("participantCount") var participantCount: Int = 0
        /** Students who have attended the session so far. */
        @SerializedName("studentCount") var studentCount: Int = 0
        @SerializedName("handRaiseStatus") var handRaiseStatus: String? = null
        @SerializedName("hlsStarted") var hlsStarted: Boolean = false
    }

    class PollResponse : BaseResponseModel() {
        @SerializedName("data") var data: CreatedPollData? = null
    }

    class HandRaiseResponse : BaseResponseModel() {
        @SerializedName("data") var data: HandRaise? = null
    }

    class HandRaise {
        @SerializedName("userId") var userId: String? = null
        @SerializedName("status") var status: String? = null
    }
}
