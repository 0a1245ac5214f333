/*
 * Gson request body for creating a session that describes the client by unique identifier, version
 * string, make and model.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.google.gson.annotations.SerializedName

data class CreateSessionRequest(
    @SerializedName("unique_identifier") val uniqueId: String,
    @SerializedName("version") val version: String,
    @SerializedName("os_type") val os: String?,
    @SerializedName("os_version") val osVersion: String?,
    @SerializedName("locale") val locale: String?,
    @SerializedName("model") val model: String,
    @SerializedName("make") val make: String,
)
