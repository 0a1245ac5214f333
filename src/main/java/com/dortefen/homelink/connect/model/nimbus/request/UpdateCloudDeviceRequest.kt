/*
 * Gson request body for updating a cloud device; it carries only the new name.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.google.gson.annotations.SerializedName

data class UpdateCloudDeviceRequest(
    @SerializedName("name") val name: String
)
