/*
 * Gson request body for registering a cloud device; the name, serial number and model number are
 * all non-null.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.google.gson.annotations.SerializedName

data class CreateCloudDeviceRequest(
    @SerializedName("name") val name: String,
    @SerializedName("serial_number") val serialNumber: String,
    @SerializedName("model_number") val modelNumber: String
)
