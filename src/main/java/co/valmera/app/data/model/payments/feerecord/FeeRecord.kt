package co.valmera.app.data.model.payments.feerecord

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A student's fee record: what it is for, the fee after discount, the tax type and rate, and its
 * instalments; id -1 until it is stored. The sums (fee, tax, total, paid) come from the backend.
 */
class FeeRecord : Parcelable {
    var id: Int = -1
    var name: String? = null
    var studentId: String? = null
    var studentName: String? = null
    var feeStructureId: Int? = null
    var dateOfJoining: String? = null
    var discount: Double = 0.0
    var discountedAmount: Double = 0.0
    var taxType: Int = 0
    var tax: Float? = null
    var ezEMIActive: Int = 0
    var handlingCharge: Int = 0
    var instalments: ArrayList<FeeRecordInstalment>? = ArrayList()
    var feeAmount: Double? = null
    var taxValue: Double? = null
    var totalFee: Double? = null
    var amountPaid: Double? = null

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FeeRecord> {
            override fun createFromParcel(source: Parcel): FeeRecord = Gson().fromJson(source.readString(), FeeRecord::class.java)
            override fun newArray(size: Int): Array<FeeRecord?> = arrayOfNulls(size)
        }
    }
}
