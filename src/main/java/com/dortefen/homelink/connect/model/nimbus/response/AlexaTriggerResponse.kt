/*
 * Response shape that holds a status and a reason, both typed as non-null strings.
 */
package com.dortefen.homelink.connect.model.nimbus.response

import com.google.gson.annotations.SerializedName

data class AlexaTriggerResponse(
    @SerializedName("status") val status: String,
    @SerializedName("reason") val reason: String,
)
