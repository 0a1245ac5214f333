package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName as c_2

/**
 * Unlike Session and UserDetails, this type is not Parcelable.
 */
data class Tokens (
    @field:c_2("success")
    val success: Boolean,
    @field:c_2("message")
    val message: String,
    @field:c_2("access_token")
    val accessToken: String,
    @field:c_2("expires_in")
    val expiresIn: Int,
    @field:c_2("refresh_token")
    val refreshToken: String
)
