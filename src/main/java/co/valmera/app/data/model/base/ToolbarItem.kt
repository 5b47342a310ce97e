package co.valmera.app.data.model.base

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

import com.google.gson.annotations.SerializedName

/** An icon the organisation puts in the home toolbar, with the deeplink it opens and an optional coach mark. */
class ToolbarItem {
    @SerializedName("iconUrl")
    var iconUrl: String? = null

    @SerializedName("deeplink")
    var deeplink: DeeplinkModel? = null

    @SerializedName("coachMark")
    var coachMark: CoachMark? = null

    /** The tooltip shown on the icon, at most on visibilityCount different days. */
    class CoachMark(
        @SerializedName("coachMarkText") val coachMarkText: String? = null,
        @SerializedName("ctaText") val ctaText: String? = null,
        @SerializedName("visibilityCount") val visibilityCount: Int? = null
    )
}
