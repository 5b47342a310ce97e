/*
 * Holds a person enquiries can be assigned to. It is read from JSON by Gson, made parcelable
 * through JsonParcelable's CREATOR, and offered to pickers as a Selectable with its id and name.
 */
package co.valmera.app.ui.tutor.enquiry.create

import co.valmera.app.data.model.base.JsonParcelable
import co.valmera.app.ui.base.Selectable
import com.google.gson.annotations.SerializedName

/** Someone enquiries can be assigned to: the owner tutor or one of their co-owners. */
class Assignee : JsonParcelable(), Selectable {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    override fun getItemId(): Int = id

    override fun getItemName(): String? = name

    /**
     * A null name shows as empty text wherever toString is used, as in an ArrayAdapter.
     */
    override fun toString(): String = name.orEmpty()

    /**
     * Wraps the assignee list found under the response's data key.
     */
    class AssigneesModel {
        @SerializedName("data")
        var assignees: ArrayList<Assignee> = ArrayList()
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Parcelable mechanism requires.
         */
        @JvmField
        val CREATOR = creator(Assignee::class.java)
    }
}
