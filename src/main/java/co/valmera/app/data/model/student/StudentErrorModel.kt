package co.valmera.app.data.model.student

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** The contacts an import could not add, with the text shown above and below their list. */
class StudentErrorModel {
    @SerializedName("errorList")
    var errorList: ArrayList<ContactErrorModel> = ArrayList()

    @SerializedName("header")
    var header: Header? = null

    @SerializedName("footer")
    var footer: Footer? = null
}

/** The text above the error list; text2, a part of text1, links to help and support. */
class Header() : Parcelable {
    @SerializedName("text1")
    var text1: String? = null

    @SerializedName("text2")
    var text2: String? = null

    constructor(parcel: Parcel) : this() {
        text1 = parcel.readString()
        text2 = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text1)
        parcel.writeString(text2)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Header> {
        override fun createFromParcel(parcel: Parcel) = Header(parcel)

        override fun newArray(size: Int): Array<Header?> = arrayOfNulls(size)
    }
}

/** The text below the error list and its button (cta1: type "UPDATE", "HELPANDSUPPORT" or another to close). */
class Footer() : Parcelable {
    @SerializedName("description")
    private var description: String? = null

    @SerializedName("cta1")
    var cta1: FooterCta? = null

    fun getDescription(): String? = description

    fun setDescription(description: String?) {
        this.description = description
    }

    constructor(parcel: Parcel) : this() {
        description = parcel.readString()
        cta1 = parcel.readParcelable(FooterCta::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(description)
        parcel.writeParcelable(cta1, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Footer> {
        override fun createFromParcel(parcel: Parcel) = Footer(parcel)

        override fun newArray(size: Int): Array<Footer?> = arrayOfNulls(size)
    }
}

/** A footer button: its text, text colour ("#RRGGBB") and what it does. */
class FooterCta() : Parcelable {
    @SerializedName("text")
    var text: String? = null

    @SerializedName("color")
    var color: String? = null

    @SerializedName("type")
    var type: String? = null

    constructor(parcel: Parcel) : this() {
        text = parcel.readString()
        color = parcel.readString()
        type = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(color)
        parcel.writeString(type)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<FooterCta> {
        override fun createFromParcel(parcel: Parcel) = FooterCta(parcel)

        override fun newArray(size: Int): Array<FooterCta?> = arrayOfNulls(size)
    }
}
