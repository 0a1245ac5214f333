package com.dortefen.homelink.connect.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Holds the privacy and terms URLs and their current revision strings, mapped from snake_case JSON
 * keys. It is parcelled as four strings in a fixed order.
 */
data class TermsDates(
    @SerializedName("privacy_url")
    val privacyUrl: String,
    @SerializedName("privacy_current_revision")
    val privacyCurrentRev: String,
    @SerializedName("terms_url")
    val termsUrl: String,
    @SerializedName("terms_current_revision")
    val termsCurrentRev: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order (privacyUrl, privacyCurrentRev, termsUrl, termsCurrentRev) matches the
     * constructor parameters, so the Creator can read the values back positionally.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(privacyUrl)
        out.writeString(privacyCurrentRev)
        out.writeString(termsUrl)
        out.writeString(termsCurrentRev)
    }

    class Creator : Parcelable.Creator<TermsDates> {
        override fun createFromParcel(parcel: Parcel): TermsDates {
            // Kotlin evaluates the arguments left to right, so each readString lines up with the
            // field written at that position. Any null string throws a NullPointerException
            // instead of producing a partial object.
            return TermsDates(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<TermsDates?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TermsDates> = Creator()
    }
}
