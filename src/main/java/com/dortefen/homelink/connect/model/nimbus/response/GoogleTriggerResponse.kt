/*
 * Response shape that holds status, reason and message strings; TriggerButtonResponse holds one as
 * its googleResponse field.
 */
package com.dortefen.homelink.connect.model.nimbus.response

import com.google.gson.annotations.SerializedName

data class GoogleTriggerResponse(
    @SerializedName("status") val status: String,
    @SerializedName("reason") val reason: String,
    @SerializedName("message") val message: String
)
