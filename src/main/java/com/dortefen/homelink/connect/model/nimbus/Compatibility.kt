/*
 * Gson model that holds one flag, read from the is_deprecated JSON key.
 */
package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName

data class Compatibility(
    @SerializedName("is_deprecated")
    val isDeprecated: Boolean
)
