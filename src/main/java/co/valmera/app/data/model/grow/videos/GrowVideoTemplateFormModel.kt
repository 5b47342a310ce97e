/*
 * Gson reads the backend's answer into this response, whose data holds one VideoTemplateForm. That
 * form travels between screens as a Parcelable because JsonParcelable writes it whole as JSON, so
 * its Field list goes along inside the same string and Field needs no parcel code of its own.
 */
package co.valmera.app.data.model.grow.videos

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.grow.JsonParcelable
import com.google.gson.annotations.SerializedName

/** The form that personalises a video template: its fields, prefilled where the backend knows the answer. */
class GrowVideoTemplateFormModel : BaseResponseModel() {
    @SerializedName("data") var videoTemplateFormModel: VideoTemplateForm? = null

    class VideoTemplateForm : JsonParcelable() {
        @SerializedName("templateId") var templateId: Int? = null
        @SerializedName("title") var title: String? = null
        @SerializedName("fields") var fields: List<Field>? = null

        companion object {
            @JvmField val CREATOR = Creator(VideoTemplateForm::class.java)
        }
    }

    class Field {
        @SerializedName("key") var key: String? = null
        @SerializedName("label") var label: String? = null
        @SerializedName("value") var value: String? = null
        /**
         * Stays false when the key is absent, since Gson keeps the initialised value.
         */
        @SerializedName("required") var required: Boolean = false
    }
}
