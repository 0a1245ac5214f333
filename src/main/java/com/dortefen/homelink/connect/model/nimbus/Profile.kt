/*
 * Immutable Gson model of a profile, linked to a user by its user id.
 */
package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName

data class Profile(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("user_id")
    val userId: String
)
