package co.valmera.app.data.model.grow

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** The grow models travel between screens as their JSON, which keeps them Parcelable without a parcel generator. */
abstract class JsonParcelable : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(GSON.toJson(this))

    /** The CREATOR of a subclass: reads back the JSON the subclass wrote. */
    class Creator<T : JsonParcelable>(private val type: Class<T>) : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = GSON.fromJson(source.readString(), type)
        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(type, size) as Array<T?>
    }

    companion object {
        private val GSON = Gson()
    }
}
