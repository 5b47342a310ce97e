package co.valmera.app.ui.common.appSharability.data

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.JsonParcelable
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** What the backend offers the user to share (an achievement or the app): the texts, the link and the card colours. */
data class AppSharingData(
    @Expose @SerializedName("name") var name: String? = null,
    @Expose @SerializedName("source") var source: String? = null,
    @Expose @SerializedName("title") var title: String? = null,
    @Expose @SerializedName("subtitle") var subtitle: String? = null,
    @Expose @SerializedName("shareMessage") var shareMessage: String? = null,
    @Expose @SerializedName("shareUrl") var shareUrl: String? = null,
    @Expose @SerializedName("imageUrl") var imageUrl: String? = null,
    @Expose @SerializedName("textColor") var textColor: String? = null,
    @Expose @SerializedName("bgColor") var bgColor: String? = null,
    @Expose @SerializedName("isGenericShare") var isGenericShare: Int? = null,
    @Expose @SerializedName("templateData") var templateData: TemplateData? = null
) : co.valmera.app.data.model.chatV2.events.BaseSocketEvent(), Parcelable {
    /** The achievement an achievement card shows, such as a number of students taught. */
    data class TemplateData(@Expose @SerializedName("achievedNumber") var achievedNumber: String? = null)

    /** What the sharing sheet reports with its analytics events; set by the screen, never sent or read as JSON. */
    @Transient
    var analyticsEventData: AnalyticsEventData? = null

    /** The score card's look, for a test result shared as an image. */
    @Expose @SerializedName("template")
    var template: co.valmera.app.ui.common.appSharability.data.TemplateData? = null

    /** isGenericShare under the name Java screens call. */
    fun getIsGenericShare(): Int? = isGenericShare

    /** It goes into intents (a screen's result) as its JSON. */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppSharingData> = JsonParcelable.creator(AppSharingData::class.java)
    }
}
