package co.valmera.app.data.model.jwplayer

import com.google.gson.annotations.SerializedName

/** A help video the organisation offers for one screen type, and the text of the button that opens it. */
class HelpVideoData {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("buttonText")
    var buttonText: String? = null
}
