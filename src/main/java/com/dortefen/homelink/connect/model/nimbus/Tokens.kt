/*
 * Gson target for a token response: a success flag, a message, an access token with its expires_in
 * lifetime value as given, and a refresh token.
 */
package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName

data class Tokens (
    @field:SerializedName("success")
    val success: Boolean,
    @field:SerializedName("message")
    val message: String,
    @field:SerializedName("access_token")
    val accessToken: String,
    @field:SerializedName("expires_in")
    val expiresIn: Int,
    @field:SerializedName("refresh_token")
    val refreshToken: String
)
