/*
 * Combined result that holds one Google and one Alexa trigger response, both non-null.
 */
package com.dortefen.homelink.connect.model.nimbus.response

import com.google.gson.annotations.SerializedName

data class TriggerButtonResponse(
    @SerializedName("googleResponse") val googleResponse: GoogleTriggerResponse,
    @SerializedName("alexaResponse") val alexaResponse: AlexaTriggerResponse
)
