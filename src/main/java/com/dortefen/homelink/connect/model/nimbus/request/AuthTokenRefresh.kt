/*
 * Gson request body that carries a refresh token, with the grant type fixed to REFRESH.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import api.GrantType
import com.google.gson.annotations.SerializedName

internal data class AuthTokenRefresh(
    @SerializedName("refresh_token") val refreshToken : String
) {
    /**
     * Declared in the class body, so callers cannot set it and data-class equals, copy and
     * toString ignore it, but Gson still serializes it.
     */
    @SerializedName("grant_type")
    internal val grantType : GrantType = GrantType.REFRESH
}
