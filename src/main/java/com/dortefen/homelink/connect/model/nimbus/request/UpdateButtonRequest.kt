/*
 * Gson request body for updating a button; every field is nullable, and Gson's default settings
 * leave null fields out of the JSON.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.dortefen.homelink.connect.model.nimbus.Button
import com.google.gson.annotations.SerializedName

internal data class UpdateButtonRequest(
    @SerializedName("type") val type: Button.Type?,
    @SerializedName("index") val index: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("icon") val icon: String?,
    @SerializedName("profile_id") val profileId: String?
)
