package co.valmera.app.data.model.tests

import co.valmera.app.data.model.base.JsonParcelable
import co.valmera.app.ui.base.Selectable
import com.google.gson.annotations.SerializedName

/** A topic (chapter) of a subject that a test covers; pickable in the single-item picker. */
class Topic : JsonParcelable(), Selectable {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    override fun getItemId(): Int = id

    override fun getItemName(): String? = name

    companion object {
        @JvmField
        val CREATOR = creator(Topic::class.java)
    }
}
