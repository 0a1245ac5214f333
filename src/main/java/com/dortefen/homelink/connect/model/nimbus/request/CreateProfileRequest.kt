/*
 * Gson request body for creating a profile; its only field is the name.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.google.gson.annotations.SerializedName

internal data class CreateProfileRequest(
    @SerializedName("name") val name: String
)
