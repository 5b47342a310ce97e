/*
 * An instalment crosses a Parcel as a single Gson JSON string of all its fields instead of field
 * by field, and CREATOR parses that string back into a new instalment.
 */
package co.valmera.app.data.model.payments.feerecord

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** One instalment of a fee record: amount, due date, whether it is paid (1) and a remark. */
class FeeRecordInstalment : Parcelable {
    var amount: Double = 0.0
    var dueDate: String? = null
    var paid: Int = 0
    var remark: String? = null
    var receiptUrl: String? = null
    var ezEMIActive: Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FeeRecordInstalment> {
            // Gson returns null for a null string, so a Parcel that holds no string yields null
            // here rather than an instalment.
            override fun createFromParcel(source: Parcel): FeeRecordInstalment =
                Gson().fromJson(source.readString(), FeeRecordInstalment::class.java)
            override fun newArray(size: Int): Array<FeeRecordInstalment?> = arrayOfNulls(size)
        }
    }
}
