/*
 * Gson model that carries the server's version as a raw string.
 */
package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName

data class ServerStatus(
    @SerializedName("version")
    val version: String
)
