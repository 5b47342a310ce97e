package co.valmera.app.data.model.jwplayer

import com.google.gson.annotations.SerializedName

/**
 * A subscriber's view of a course video, for the course's analytics: eventType is
 * AppConstants.SubscriberEventType (a counted view, or a view with the time watched and where it
 * stopped). contentType is the content's type as the content gives it.
 */
class SubscriberData(
    @SerializedName("courseId") val courseId: Int,
    @SerializedName("contentId") val contentId: Int,
    @SerializedName("contentType") val contentType: Any?,
    @SerializedName("eventType") val eventType: Int,
    @SerializedName("sourceType") val sourceType: Int?,
    @SerializedName("duration") val duration: Long? = null,
    @SerializedName("lastSeek") val lastSeek: Long? = null,
    @SerializedName("isUnlimited") val isUnlimited: Boolean? = null
)
