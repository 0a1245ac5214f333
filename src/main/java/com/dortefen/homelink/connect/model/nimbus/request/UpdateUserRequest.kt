/*
 * Request body for updating a user; every field is nullable, and each maps to a snake_case JSON
 * key such as given_name.
 */
package com.dortefen.homelink.connect.model.nimbus.request

import com.google.gson.annotations.SerializedName

data class UpdateUserRequest(
    @SerializedName("given_name") val firstName: String?,
    @SerializedName("family_name") val lastName: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("opt_in_dortefen_emails") val optInEmails: Boolean?
)
