/*
 * Gson request body for creating a user from credentials, locale, timezone, an optional name and
 * two consent flags.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.google.gson.annotations.SerializedName

internal data class CreateUserRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("locale") val locale: String,
    @SerializedName("timezone") val timezone: String,
    @SerializedName("name") val name: String?,
    @SerializedName("opt_in_gntx_emails") val optInEmails: Boolean,
    @SerializedName("agreed_to_terms") val agreedToTerms: Boolean
)
