/*
 * Gson request body for a password-based token request, sending email and password with grant_type
 * always set to PASSWORD.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import api.GrantType
import com.google.gson.annotations.SerializedName

internal data class AuthTokenRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
) {
    @SerializedName("grant_type")
    internal val grantType: GrantType = GrantType.PASSWORD
}
