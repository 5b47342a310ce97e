package co.valmera.app.data.model.batch.settings

import com.google.gson.annotations.SerializedName

/** A batch's settings call's answer: who owns the batch and the co-owners' settings. */
class BatchSettingsModel {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("data")
    var data: BatchSettings? = null

    class BatchSettings {
        @SerializedName("owner")
        var owner: ArrayList<Owner> = arrayListOf()

        @SerializedName("batchCoownerSettings")
        var batchCoownerSettings: ArrayList<CoownerSetting> = arrayListOf()
    }

    class Owner {
        @SerializedName("id")
        var id: Int = 0

        @SerializedName("name")
        var name: String? = null
    }

    /** What a co-owner may change; type "BATCH" lets him edit the batch itself. */
    class CoownerSetting {
        @SerializedName("type")
        var type: String = ""
    }
}
