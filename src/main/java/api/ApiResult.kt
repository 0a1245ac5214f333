/*
 * Wraps a Retrofit outcome in one of the ApiResult subclasses, so callers can branch with a when
 * over a sealed type. fromResponse sorts replies by their body, and fromEnvelope reads the error
 * body for a server message. The networkIssue, serverIssue and unknownIssue helpers look up their
 * localized text through StringResources on each call.
 */
package api

import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import resources.StringResources
import retrofit2.Response

sealed class ApiResult<T> {
    companion object Factory {
        val factory get() = this

        /**
         * Retrofit leaves body() null for non-2xx replies, so error responses also land in
         * EmptyResult here, and a 204 never yields Success.
         */
        fun <T> fromResponse(response: Response<T>): ApiResult<T> {
            return if (response.body() != null && response.code() != 204) {
                Success(response.body()!!)
            } else {
                EmptyResult()
            }
        }

        /**
         * errorBody().string() consumes the stream, so call this once per response. A null
         * response or body gives a null string, which Gson turns into a null envelope and then
         * UnknownError.
         */
        fun <T> fromEnvelope(response: Response<T>?): ApiResult<T> {
            return try {
                val gson = Gson()
                val envelope = gson.fromJson(response?.errorBody()?.string(), NimbusResponseEnvelope::class.java)
                envelope?.message?.let { ApiMessageError<T>(it) } ?: unknownIssue()

            } catch (ex: JsonSyntaxException) {
                // Malformed JSON maps to UnknownError, as an empty body or a missing message does
                // above; any other exception reaches the caller.
                unknownIssue()
            }
        }

        fun <T> networkIssue(): NetworkError<T> =
            NetworkError(StringResources.instance.getString(R.string.network_connection_issue))

        fun <T> serverIssue(): ServerConnectionError<T> =
            ServerConnectionError(StringResources.instance.getString(R.string.server_connection_issue))

        fun <T> unknownIssue(): UnknownError<T> =
            UnknownError(StringResources.instance.getString(R.string.unknown_issue))
    }
}
