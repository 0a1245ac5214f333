/*
 * Parcelable Gson model of a device with its service id and connection state; the is_connected key
 * fills the property connected, not isConnected.
 */
package com.dortefen.homelink.connect.model.nimbus

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Device(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("service_id")
    val serviceId: String,
    @SerializedName("is_connected")
    val connected: Boolean
) : Parcelable
