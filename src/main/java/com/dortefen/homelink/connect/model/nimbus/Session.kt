/*
 * Holds one session record decoded from JSON by Gson, where each SerializedName key maps to the
 * property below it, and lets the record cross Android component boundaries as a Parcelable.
 * writeToParcel writes all eleven properties as strings in declaration order, and CREATOR rebuilds
 * a Session by reading them back in that same order. Adding, removing or reordering a property
 * therefore means changing both places together.
 */
package com.dortefen.homelink.connect.model.nimbus

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Session (
    @field:SerializedName("id")
    val id: String,
    @field:SerializedName("user_id")
    var userId: String,
    @field:SerializedName("unique_identifier")
    var uniqueId:String,
    @field:SerializedName("type")
    var type:String,
    @field:SerializedName("version")
    var version:String,
    @field:SerializedName("os_type")
    var os:String?,
    @field:SerializedName("os_version")
    var osVersion:String?,
    @field:SerializedName("make")
    val make:String,
    @field:SerializedName("model")
    val model:String,
    @field:SerializedName("model_year")
    var modelYear: String?,
    @field:SerializedName("options")
    val options:String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Session> {
            // Reads are positional and mirror writeToParcel. The non-null assertion is applied
            // only to non-nullable properties, so os, osVersion, modelYear and options may come
            // back null, while a null in any other slot throws.
            override fun createFromParcel(parcel: Parcel) =
                Session(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()
                )

            override fun newArray(size: Int) = arrayOfNulls<Session>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        writeString(id)
        writeString(userId)
        writeString(uniqueId)
        writeString(type)
        writeString(version)
        writeString(os)
        writeString(osVersion)
        writeString(make)
        writeString(model)
        writeString(modelYear)
        writeString(options)
    }
}
