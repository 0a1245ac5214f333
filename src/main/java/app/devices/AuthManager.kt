/*
 * Wraps the Amplify Auth calls for signing up, confirming codes, signing in and out and editing
 * user attributes, and passes each result to the caller's callbacks. Sign-in state is kept as
 * tokens in AppPreferences, so a stored access or refresh token counts as signed in without asking
 * Amplify. A successful sign-in, or a session check that finds a signed-in session, stores the
 * access token and then registers the device with the Nimbus API. Signing out clears those tokens
 * first and then posts logout events on the account event bus.
 */
package app.devices

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import android.util.Log

import org.greenrobot.eventbus.EventBus

import api.NimbusApiClient

import com.amplifyframework.auth.AuthCodeDeliveryDetails
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.AuthSessionResult
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.BuildConfig
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.Session
import com.dortefen.homelink.connect.model.nimbus.request.CreateSessionRequest
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope

import events.LogoutEvent

import retrofit2.Response

import nimbus.NimbusCall

import resources.StringResources

import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

@Suppress("unused")
object AuthManager {
    /**
     * Returns the object itself, so callers can write AuthManager.instance.
     */
    val instance get() = this
    private val TAG = this.javaClass.simpleName

    /**
     * Read when the object is first used, so HomeLinkConnectApp.instance must already be set up
     * before any call into AuthManager.
     */
    private val eventBus: EventBus = HomeLinkConnectApp.instance.accountEventBus
    private var pendingCallbacks: AuthCallbacks? = null

    class SignedOutEvent

    /**
     * Confirms a change of the signed-in user's email attribute with the emailed code; it does not
     * confirm a new sign-up, which confirmSignUp does.
     */
    fun confirmEmail(
        confirmationCode: String,
        successCallback: () -> Unit,
        errorCallback: (AuthException) -> Unit
    ) {
        Amplify.Auth.confirmUserAttribute(
            AuthUserAttributeKey.email(),
            confirmationCode,
            { successCallback() },
            { errorCallback(it) }
        )
    }

    fun confirmSignUp(
        email: String,
        confirmationCode: String,
        successCallback: () -> Unit,
        errorCallback: (AuthException) -> Unit
    ) {
        Amplify.Auth.confirmSignUp(
            email,
            confirmationCode,
            { result ->
                if (result.isSignUpComplete) {
                    Log.i(TAG, "confirmSignUp succeeded")
                    successCallback()
                }
            },
            { error ->
                Log.e(TAG, "Problems calling confirmSignUp: $error")
                errorCallback(error)
            }
        )
    }

    /**
     * The email serves as the username, and it also goes into the email attribute along with the
     * given and family names.
     */
    fun signUp(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        successCallback: () -> Unit,
        errorCallback: (Throwable?) -> Unit
    ) {
        val options = AuthSignUpOptions.builder()
            .userAttributes(
                listOf(
                    AuthUserAttribute(AuthUserAttributeKey.email(), email),
                    AuthUserAttribute(AuthUserAttributeKey.givenName(), firstName),
                    AuthUserAttribute(AuthUserAttributeKey.familyName(), lastName),
                )
            )
            .build()
        Amplify.Auth.signUp(
            email,
            password,
            options,
            { result ->
                if (result.isSignUpComplete) {
                    Log.i(TAG, "Sign up succeeded")
                }
                // A result that still awaits the emailed code goes on too: the caller confirms it.
                successCallback()
            },
            { error ->
                Log.e(TAG, "Problems signing Up: $error")
                // The caller gets the exception's cause, not the AuthException itself, so the
                // value can be null.
                errorCallback(error.cause)
            }
        )
    }

    /**
     * Stored tokens short-circuit the check: with either token present, onSuccess runs at once
     * with no network call.
     */
    fun ensureSession(callbacks: AuthCallbacks) {
        pendingCallbacks = callbacks

        if (hasStoredTokens()) {
            callbacks.onSuccess()
            return
        }

        // Otherwise Amplify is asked for the current session. Only a signed-in session whose
        // user-pool tokens are SUCCESS and carry an access token leads to onSuccess.
        Amplify.Auth.fetchAuthSession(
            { result ->
                Log.i(TAG, "Auth session signed in = ${result.isSignedIn}")
                if (result.isSignedIn) {
                    // The as cast throws if the auth plugin returns a session of another type.
                    val session = result as AWSCognitoAuthSession
                    when (session.userPoolTokens.type) {
                        AuthSessionResult.Type.SUCCESS -> {
                            Log.i(TAG, "IdentityId found")
                            val accessToken = session.userPoolTokens.value?.accessToken
                            if (accessToken != null) {
                                storeAccessToken(accessToken)
                                registerDevice()
                                callbacks.onSuccess()
                                return@fetchAuthSession
                            }
                        }
                        AuthSessionResult.Type.FAILURE -> {
                            Log.w(
                                TAG,
                                "IdentityId not found",
                                session.userPoolTokens.error
                            )
                        }
                        else -> {
                            return@fetchAuthSession
                        }
                    }
                }

                // Reached when the user is not signed in, the tokens are FAILURE, or SUCCESS came
                // with a null access token.
                callbacks.onError()
            },
            { error ->
                Log.e(TAG, "Failed to fetch auth session", error)
                callbacks.onError()
            }
        )
    }

    /**
     * Returns the first attribute whose key matches, so with duplicate keys the earlier one wins;
     * returns null for an empty list or no match.
     */
    fun findAttribute(
        attributes: List<AuthUserAttribute>,
        key: AuthUserAttributeKey
    ): AuthUserAttribute? {
        return attributes.firstOrNull { it.key == key }
    }

    fun fetchUserAttributes(
        onSuccess: (attributes: List<AuthUserAttribute>) -> Unit,
        onError: (error: AuthException) -> Unit
    ) {
        Amplify.Auth.fetchUserAttributes(
            { attributes -> onSuccess(attributes) },
            { error -> onError(error) }
        )
    }

    /**
     * Either token alone is enough: after clearSessionData the refresh token can still make this
     * true, while signOut clears both.
     */
    fun hasStoredTokens() : Boolean {
        return AppPreferences.instance.accessToken != null ||
                AppPreferences.instance.refreshToken != null
    }

    fun isSignedIn() = hasStoredTokens()

    /**
     * Works in two steps. Amplify signs in first, and then the session is fetched to get the
     * access token that is stored and used for device registration.
     */
    fun signIn(
        email: String,
        password: String,
        successCallback: () -> Unit,
        errorCallback: (Throwable?) -> Unit
    ) {
        Amplify.Auth.signIn(
            email,
            password,
            { result ->
                if (result.isSignInComplete) {
                    Log.i(TAG, "Sign in succeeded")
                    Amplify.Auth.fetchAuthSession(
                        { res ->
                            val session = res as AWSCognitoAuthSession
                            // Example: SUCCESS with a token stores it, registers the device and
                            // reports success; SUCCESS with a null token reports an error.
                            when (session.userPoolTokens.type) {
                                AuthSessionResult.Type.SUCCESS -> {
                                    Log.i(TAG, "IdentityId found")
                                    val accessToken = session.userPoolTokens.value?.accessToken
                                    if (accessToken != null) {
                                        storeAccessToken(accessToken)
                                        registerDevice()
                                        successCallback()
                                    } else {
                                        errorCallback(Exception("Access Token was null"))
                                    }
                                }
                                AuthSessionResult.Type.FAILURE -> {
                                    Log.w(
                                        TAG,
                                        "IdentityId not found",
                                        session.userPoolTokens.error
                                    )
                                    errorCallback(session.userPoolTokens.error?.cause)
                                }
                                else -> {
                                }
                            }
                        },
                        { error ->
                            Log.e(TAG, "Failed to fetch session", error)
                            errorCallback(error.cause)
                        }
                    )
                } else {
                    // An incomplete sign-in, for example one still waiting on a further challenge
                    // step, is reported to the caller as an error.
                    Log.i(TAG, "Sign in not complete")
                    errorCallback(Exception("Sign in failed"))
                }
            },
            { error ->
                Log.e(TAG, "Failed to sign in", error)
                errorCallback(error.cause)
            }
        )
    }

    /**
     * Does nothing when no token is stored, so a second call in a row has no effect.
     */
    fun signOut() {
        if (hasStoredTokens()) {
            // Tokens are cleared before the events are posted, so listeners that call isSignedIn
            // already see false.
            clearSessionData()
            clearCredentials()

            CloudDeviceManager.instance.clearSelectedDevice()

            // Amplify sign-out runs asynchronously; its result is only logged, and the events
            // below are posted without waiting for it.
            Amplify.Auth.signOut(
                {
                    Log.i(TAG, "Logged out succeeded")
                },
                {
                    Log.i(TAG, "Logged out failed")
                }
            )
            // LogoutEvent is posted first, then SignedOutEvent, both on the account event bus.
            eventBus.post(LogoutEvent())
            eventBus.post(SignedOutEvent())

            // The clearing by core runs on a new background thread, so signOut can return before
            // it finishes.
            thread {
                HomeLinkConnectApp.instance.core.clearAll()
            }

            AppPreferences.instance.isOnScreenDeviceConfigured = false
            AppPreferences.instance.isOnScreenCompleted = false
        }
    }

    /**
     * Sends a fresh sign-up code to the address used as the username in signUp.
     */
    fun resendSignUpCode(
        email: String,
        successCallback: () -> Unit,
        errorCallback: (AuthException) -> Unit
    ) {
        Amplify.Auth.resendSignUpCode(
            email,
            { result ->
                if (result.isSignUpComplete) {
                    Log.i(TAG, "Resend code succeeded")
                }
                // The code went out even when the result is not complete: the user is still to confirm it.
                successCallback()
            },
            { error ->
                Log.e(TAG, "Problems Resending code: $error")
                errorCallback(error)
            }
        )
    }

    /**
     * Re-sends the code for an email attribute change. The delivery details tell the caller where
     * the code went.
     */
    fun resendEmailConfirmationCode(
        successCallback: (AuthCodeDeliveryDetails) -> Unit,
        errorCallback: (AuthException) -> Unit
    ) {
        Amplify.Auth.resendUserAttributeConfirmationCode(
            AuthUserAttributeKey.email(),
            {
                successCallback(it)
            }, {
                errorCallback(it)
            }
        )
    }

    fun storeAccessToken(token: String) {
        AppPreferences.instance.accessToken = token
    }

    /**
     * Changes the email attribute; the new address is confirmed later with confirmEmail.
     */
    fun updateEmail(
        email: String,
        onSuccess: (result: Boolean) -> Unit,
        onError: (error: AuthException) -> Unit
    ) {
        // The success callback only ever receives true here and in updateName; failures go to
        // onError.
        updateAttribute(AuthUserAttribute(AuthUserAttributeKey.email(), email), onSuccess, onError)
    }

    fun updateName(
        givenName: String,
        familyName: String,
        onSuccess: (result: Boolean) -> Unit,
        onError: (error: AuthException) -> Unit
    ) {
        // Both names go out in a single update call.
        updateAttributes(
            listOf(
                AuthUserAttribute(AuthUserAttributeKey.givenName(), givenName),
                AuthUserAttribute(AuthUserAttributeKey.familyName(), familyName),
            ),
            onSuccess,
            onError
        )
    }

    private fun updateAttribute(
        attribute: AuthUserAttribute,
        onSuccess: (result: Boolean) -> Unit,
        onError: (error: AuthException) -> Unit
    ) {
        Amplify.Auth.updateUserAttribute(attribute, { onSuccess(true) }, { onError(it) })
    }

    private fun updateAttributes(
        attributes: List<AuthUserAttribute>,
        onSuccess: (result: Boolean) -> Unit,
        onError: (error: AuthException) -> Unit
    ) {
        Amplify.Auth.updateUserAttributes(
            attributes,
            { onSuccess(true) },
            { onError(it) }
        )
    }

    /**
     * Clears only the refresh token; clearSessionData clears the access token and its expiry.
     */
    private fun clearCredentials() {
        AppPreferences.instance.refreshToken = null
    }

    /**
     * Resets the expiry to Date(0), the Unix epoch, along with removing the access token.
     */
    fun clearSessionData() {
        AppPreferences.instance.accessToken = null
        AppPreferences.instance.setAccessTokenExpiry(Date(0))
    }

    /**
     * Builds a session request describing this device and sends it to the Nimbus API as soon as an
     * access token has been stored.
     */
    @SuppressLint("HardwareIds")
    private fun registerDevice() {
        val manufacturer = Build.MANUFACTURER
        // Falls back to the brand when the manufacturer is empty: with MANUFACTURER "" and BRAND
        // "acme", "acme" is sent.
        val manufactureBrand =
            if (manufacturer.isEmpty()) Build.BRAND else manufacturer
        val androidId = Settings.Secure.getString(
            HomeLinkConnectApp.instance.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        val sdkVersion = Build.VERSION.SDK_INT

        // The order of the arguments is the constructor's order: ANDROID_ID, app version name,
        // platform label string, SDK level as text, default locale, model, and then the
        // manufacturer or brand.
        val device = CreateSessionRequest(
            androidId,
            BuildConfig.VERSION_NAME,
            StringResources.instance.getString(R.string.android),
            sdkVersion.toString(),
            Locale.getDefault().toString(),
            Build.MODEL,
            manufactureBrand
        )

        // enqueue sends the request asynchronously, so this returns before the response arrives.
        NimbusApiClient.instance.api.createSession("user", device)
            .enqueue(SessionRequestCallback())
    }

    /**
     * Callback for the Nimbus session request that registerDevice sends.
     */
    class SessionRequestCallback internal constructor() : NimbusCall.Callback<NimbusResponseEnvelope<Session>> {

        override fun onServerError(response: Response<*>) {
        }

        override fun onFailure(t: Throwable) {
        }

        override fun onError(
            response: Response<NimbusResponseEnvelope<Session>>,
            errorResponse: NimbusErrorEnvelope
        ) {
        }

        override fun onSuccess(
            response: Response<NimbusResponseEnvelope<Session>>,
            data: NimbusResponseEnvelope<Session>
        ) {
        }

        override fun onNetworkFailure(t: Throwable) {
        }
    }

    /**
     * Used by ensureSession. Neither method carries a reason, so callers learn only whether the
     * session check passed.
     */
    interface AuthCallbacks {
        fun onSuccess()
        fun onError()
    }
}
