package co.valmera.app.ui.common.offline.player

import co.valmera.app.data.model.jwplayer.SubscriberData
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend calls of the video players: playable URLs, viewing progress, views and errors. */
interface PlayerApi {

    /** A backend-hosted video's playable URL ("url"), or a protected one's "manifestUrl" and "licenseUrl". */
    @GET("v1/player/video-url")
    fun videoUrl(@Header("Authorization") auth: String?, @Query("contentId") contentId: String?, @Query("url") key: String?): Single<JsonObject>

    /**
     * Where a subscriber stopped and what was watched: body "contentId", "duration" (ms watched
     * against a limit, -1 none), "count" (1 counts a view, -1 none), "position" (ms), "eventType"
     * (1 start, 2 end); answers the video's progress.
     */
    @POST("v1/player/progress")
    fun updateProgress(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>

    /** The subscriber's progress in a video: "lastSeek", "views", "watchedDuration", "offlineViews". */
    @GET("v1/player/progress")
    fun progress(@Header("Authorization") auth: String?, @Query("contentId") contentId: String): Single<JsonObject>

    @POST("v1/player/subscriber-data")
    fun subscriberData(@Header("Authorization") auth: String?, @Body data: SubscriberData): Single<JsonObject>

    /** Logs a player error's details; answers the client's "ip". */
    @POST("v1/player/errors")
    fun playerError(@Header("Authorization") auth: String?, @Body details: JsonObject): Single<JsonObject>

    /**
     * An event of a downloaded video played offline: body "contentId", "type" (1 view, 2 watched,
     * 3 stopped, 5 offline view), "timeStamp" and the event's "count", "offlineViews", "duration",
     * "currentWatchDuration", "lastSeek"; answers the video's progress.
     */
    @POST("v1/player/offline-events")
    fun offlineEvent(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<JsonObject>
}
