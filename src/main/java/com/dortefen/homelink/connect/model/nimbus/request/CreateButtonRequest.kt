/*
 * Gson request body for creating a button from a name, a position index and an optional
 * Button.Type.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.dortefen.homelink.connect.model.nimbus.Button
import com.google.gson.annotations.SerializedName

data class CreateButtonRequest(
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: Button.Type?,
    @SerializedName("index") val index: Int
)
