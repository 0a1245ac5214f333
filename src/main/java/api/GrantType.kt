/*
 * Grant kinds whose Gson serialized form is the same string as value.
 */
package api

import com.google.gson.annotations.SerializedName

enum class GrantType(val value: String) {
    @SerializedName("password") PASSWORD("password"),
    @SerializedName("refresh_token") REFRESH("refresh_token")
}
