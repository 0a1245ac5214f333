/*
 * Request body that carries a new password, sent under the "password" JSON key.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.google.gson.annotations.SerializedName

data class UpdatePasswordRequest(
    @SerializedName("password") val password: String
)
