/*
 * Survey entry mapped from JSON through Gson and made Parcelable by hand. writeToParcel and the
 * Creator must agree on field order and encoding.
 */
package com.dortefen.homelink.connect.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Survey(
    @SerializedName("name")
    val name: String,
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("token")
    val token: String
) : Parcelable {
    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order is name, enabled as an int, then token; createFromParcel reads the fields back in
     * the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeInt(if (enabled) 1 else 0)
        out.writeString(token)
    }

    class Creator : Parcelable.Creator<Survey> {
        override fun createFromParcel(parcel: Parcel): Survey {
            // Any non-zero int reads as true. A null string in the parcel throws a
            // NullPointerException.
            return Survey(parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Survey?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Survey> = Creator()
    }

}
