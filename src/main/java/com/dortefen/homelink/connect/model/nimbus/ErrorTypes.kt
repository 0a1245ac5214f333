/*
 * Parcelable error payload whose JSON type key fills reason, a Reason value that may be null.
 */
package com.dortefen.homelink.connect.model.nimbus

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
class ErrorTypes(
    @SerializedName("message")
    val message: String,
    @SerializedName("type")
    val reason: Reason?
) : Parcelable
