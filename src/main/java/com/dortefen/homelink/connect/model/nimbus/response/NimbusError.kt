/*
 * Error details that can be written to an Android Parcel and rebuilt from one; writeToParcel and
 * Creator.createFromParcel must handle the fields in the same order: name, message, then the
 * optional reason.
 */
package com.dortefen.homelink.connect.model.nimbus.response

import android.os.Parcel
import android.os.Parcelable

import com.dortefen.homelink.connect.model.nimbus.Reason

import com.google.gson.annotations.SerializedName

data class NimbusError(
    @SerializedName("name") val name: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("reason") val reason: Reason?
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(message)

        // A flag comes before the optional reason: 0 means null, and 1 means the reason's enum
        // name follows; createFromParcel reads this int before it reads any string.
        if (reason == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(reason.name)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NimbusError> = Creator()
    }

    class Creator : Parcelable.Creator<NimbusError> {

        override fun createFromParcel(parcel: Parcel) =
            NimbusError(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Reason.valueOf(parcel.readString()!!)
            )

        override fun newArray(size: Int) =
            arrayOfNulls<NimbusError?>(size)
    }
}
