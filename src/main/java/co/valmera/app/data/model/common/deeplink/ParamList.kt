/*
 * Each field maps to the JSON key in its annotation; a key that is absent leaves its nullable
 * field null.
 */
package co.valmera.app.data.model.common.deeplink

import com.google.gson.annotations.SerializedName

/** The live-session parameters a deeplink carries as JSON in PARAM_LIST. */
class ParamList {
    @SerializedName("entityName")
    var entityName: String? = null

    /**
     * Nullable, so a missing session id stays null rather than 0.
     */
    @SerializedName("sessionId")
    var sessionId: Int? = null

    @SerializedName("entityType")
    var entityType: String? = null

    @SerializedName("entityIds")
    var entityIds: ArrayList<String>? = null

    /**
     * Primitive Boolean, so a missing rejoin key reads as false.
     */
    @SerializedName("rejoin")
    var rejoin: Boolean = false

    @SerializedName("stackType")
    var stackType: String? = null
}
