/*
 * Immutable Gson model of a device record with its serial number and the id of its owning user,
 * read from snake_case keys.
 */
package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName

data class CloudDevice(
    @SerializedName("id")
    val id: String,
    @SerializedName("serial_number")
    val serialNumber: String,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("name")
    val name: String
)
