/*
 * Holds a user's profile as decoded by Gson from the JSON keys named in each SerializedName, and
 * makes it Parcelable so it can be passed between Android components. writeToParcel writes the
 * strings and the four flags in declaration order, and CREATOR reads them back positionally, so
 * both lists must change together.
 */
package com.dortefen.homelink.connect.model.nimbus

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserDetails (
    @field:SerializedName("id")
    val id: String,
    @field:SerializedName("email")
    val email: String?,
    @field:SerializedName("given_name")
    val firstName: String,
    @field:SerializedName("family_name")
    val lastName: String,
    @field:SerializedName("locale")
    val locale: String?,
    @field:SerializedName("is_verified")
    val isVerified: Boolean,
    @field:SerializedName("email_invalid")
    val emailInvalid: Boolean,
    @field:SerializedName("opt_in_dortefen_emails")
    val optInEmails: Boolean,
    @field:SerializedName("agreed_to_terms")
    val agreedToTerms: Boolean,
    @field:SerializedName("expires_at")
    val expiresAt: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserDetails> {
            // The order here must match writeToParcel. email, locale and expiresAt may be null,
            // while the other strings are asserted non-null.
            override fun createFromParcel(parcel: Parcel) =
                UserDetails(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()
                )

            override fun newArray(size: Int) = arrayOfNulls<UserDetails>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        writeString(id)
        writeString(email)
        writeString(firstName)
        writeString(lastName)
        writeString(locale)
        // Booleans travel as ints: true is written as 1 and read back through readInt() != 0, so 1
        // gives true and 0 gives false.
        writeInt(if (isVerified) 1 else 0)
        writeInt(if (emailInvalid) 1 else 0)
        writeInt(if (optInEmails) 1 else 0)
        writeInt(if (agreedToTerms) 1 else 0)
        writeString(expiresAt)
    }
}
