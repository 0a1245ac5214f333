package api

import android.util.Log

import app.devices.AppPreferences
import app.devices.AuthManager
import app.devices.CompatibilityChecker

import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.model.nimbus.ErrorTypes
import com.dortefen.homelink.connect.model.nimbus.Reason
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import events.ErrorEvent

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds JSON headers and the bearer token based on the X-HLC marker. On auth failures it clears the
 * session and retries once with fresh tokens.
 */
class NimbusAuthInterceptor : Interceptor {

    /**
     * Stops refreshToken from starting a second ensureSession while one is pending. It is reset
     * only inside the callbacks.
     */
    private var refreshing: Boolean = false
    private val eventBus = HomeLinkConnectApp.instance.accountEventBus

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()
            .header("Accept", "application/json")

        // Default to application/json when there is a request body.
        if (request.body != null) {
            requestBuilder.header("Content-Type", "application/json")
        }

        addAuthHeaders(request, requestBuilder)

        val response = chain.proceed(requestBuilder.build())
        // A 401, or a 404 whose reason is Unauthorized, triggers a retry. A 403 or 400 only posts
        // an ErrorEvent and returns the original response.
        when (response.code) {
            HttpStatus.Unauthorized.value -> {
                // Delete the API user auth token.
                AuthManager.instance.clearSessionData()
                // The retried response is returned without checking its status, so each request is
                // retried at most once.
                return retryWithToken(response, requestBuilder, chain)
            }
            HttpStatus.NotFound.value -> {
                val errorBody = response.body?.source()?.let {
                    it.request(Long.MAX_VALUE)
                    it.buffer?.clone()?.readUtf8()
                }
                val errorTypes = try { Gson().fromJson(JsonParser.parseString(errorBody), ErrorTypes::class.java) } catch (e: JsonParseException) { null }
                // Some 404 replies report an expired session through reason, so they are handled
                // like a 401.
                if (errorTypes?.reason == Reason.Unauthorized) {
                    // Delete the API user auth token.
                    AuthManager.instance.clearSessionData()
                    return retryWithToken(response, requestBuilder, chain)
                }
            }
            HttpStatus.Forbidden.value -> {
                val errorBody = response.body?.source()?.let {
                    it.request(Long.MAX_VALUE)
                    it.buffer?.clone()?.readUtf8()
                }
                val errorTypes = try { Gson().fromJson(JsonParser.parseString(errorBody), ErrorTypes::class.java) } catch (e: JsonParseException) { null }
                // For a 403, an event is posted only when reason is non-null.
                errorTypes?.reason?.let { ErrorEvent(it) }?.let { eventBus.post(it) }
            }
            HttpStatus.BadRequest.value -> {
                val errorBody = response.body?.source()?.let {
                    it.request(Long.MAX_VALUE)
                    it.buffer?.clone()?.readUtf8()
                }
                val errorTypes = try { Gson().fromJson(JsonParser.parseString(errorBody), ErrorTypes::class.java) } catch (e: JsonParseException) { null }
                eventBus.post(ErrorEvent(errorTypes?.reason))
            }
        }

        return response
    }

    private fun retryWithToken(
        response: Response,
        requestBuilder: Request.Builder,
        chain: Interceptor.Chain
    ): Response {
        // If no token is available after the refresh, the original response is returned unchanged.
        var newResponse: Response = response
        AuthManager.instance.clearSessionData()
        // Clearing the session first leaves accessToken null, so refreshToken calls ensureSession
        // unless a refresh is already running.
        refreshToken()

        // accessToken is read as soon as refreshToken returns; if it is still null, no retry happens.
        val token = AppPreferences.instance.accessToken
        if (token != null) {
            setAuthorization(requestBuilder, token)

            // Close previous response.
            newResponse.close()

            // Make af fresh call request with the new auth token.
            newResponse = chain.proceed(requestBuilder.build())
        }

        return newResponse
    }

    /**
     * Handles the X-HLC marker header and adds the authorization header.
     */
    private fun addAuthHeaders(request: Request, requestBuilder: Request.Builder) {

        // Every X-HLC value on the request is read, so one request can carry several markers.
        val headers = request.headers("X-HLC")

        val hasAuthHeader = headers.contains("Auth")
        val hasTokenHeader = headers.contains("Token")
        val hasCompatibilityHeader = headers.contains("Compatibility")
        /**
         * Do a compatibility check when the header asks for it
         */
        if (hasCompatibilityHeader) {
            CompatibilityChecker.instance.checkCompatibility()
        }
        /**
         * If we are not requesting a Token request but require authorization
         * then attempt to refresh the token.
         */
        if (!hasTokenHeader && hasAuthHeader) {
            refreshToken()
        }

        val token = AppPreferences.instance.accessToken
        // A request without the Auth marker never gets an Authorization header, even when a token
        // is stored.
        if (hasAuthHeader && token != null) {
            setAuthorization(requestBuilder, token)
        }

        // The internal marker is stripped here so it never reaches the server.
        requestBuilder.removeHeader("X-HLC")
    }

    private fun setAuthorization(requestBuilder: Request.Builder, token: String) {
        requestBuilder.header("Authorization", "Bearer $token")
    }

    /**
     * Attempts to refresh the expired tokens.
     */
    @Synchronized
    private fun refreshToken() {
        if (refreshing) {
            return
        }

        // No tokens, so we will attempt to ensure tokens by refreshing them.
        if (AppPreferences.instance.accessToken == null) {
            refreshing = true
            val answered = java.util.concurrent.CountDownLatch(1)
            AuthManager.instance.ensureSession(object : AuthManager.AuthCallbacks {
                override fun onSuccess() {
                    refreshing = false
                    Log.i(TAG, "Success Refreshing token")
                    answered.countDown()
                }

                // A failed refresh ends the session completely: stored data is cleared and the
                // user is signed out.
                override fun onError() {
                    Log.i(TAG, "Could not automatically refresh tokens.")
                    AuthManager.instance.clearSessionData()
                    logout()
                    refreshing = false
                    answered.countDown()
                }
            })
            // The sign-in service answers on its own thread: the request waits for the fresh token.
            answered.await(20, java.util.concurrent.TimeUnit.SECONDS)
        }
    }

    /**
     * Sign the user out.
     */
    private fun logout() {
        AuthManager.instance.signOut()
    }

    companion object {
        const val TAG = "NimbusInterceptor"
    }
}
