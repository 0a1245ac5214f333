/*
 * Wraps a list of Button models; with no @SerializedName, Gson uses the field name buttons as the
 * key.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.dortefen.homelink.connect.model.nimbus.Button

internal data class UpdateButtonsRequest(
    val buttons: List<Button>
)
