/*
 * Gson model whose platform_id key fills id; createdAt stays the raw string, not a parsed date.
 */
package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName

data class PlatformConnection(
    @SerializedName("platform_id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("created_at")
    val createdAt: String
)
