// Stand-in for the Amplify Android 1.x Cognito plugin (com.amplifyframework:aws-auth-cognito), which no
// registry here serves. Amplify.Auth is this plugin: it keeps a small user pool in memory in the app's
// process and answers the v1 Auth calls the app makes from it, with the errors Cognito gives. Callbacks
// arrive on a background thread, as with the real SDK.
//
// For runs and tests: every confirmation code is logged (tag "CognitoStandIn") and readable with
// lastCode(email); reset() empties the pool, expireCodes() makes the outstanding codes expire, and
// awaitIdle() waits until the calls made so far have been answered.
package com.amplifyframework.auth.cognito

import android.content.Context
import android.util.Log
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.AuthCodeDeliveryDetails
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.AuthSessionResult
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.auth.result.AuthUpdateAttributeResult
import com.amplifyframework.core.Action
import com.amplifyframework.core.Consumer
import com.amplifyframework.core.plugin.Plugin
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AWSCognitoAuthPlugin : Plugin {
    override val categoryName = "auth"
    override val pluginKey = "awsCognitoAuthPlugin"

    /** From CognitoUserPool.Default in the configuration file. */
    var poolId: String? = null
        private set
    var appClientId: String? = null
        private set
    var region: String? = null
        private set

    override fun configure(pluginConfiguration: JSONObject, context: Context) {
        val pool = pluginConfiguration.optJSONObject("CognitoUserPool")?.optJSONObject("Default")
        fun required(name: String) = pool?.optString(name)?.takeIf { it.isNotEmpty() }
            ?: throw AmplifyException("CognitoUserPool.Default.$name is missing.", "Add it to amplifyconfiguration.json.")
        poolId = required("PoolId")
        appClientId = required("AppClientId")
        region = required("Region")
    }

    /**
     * Cognito rejects a password that breaks the pool's password policy and an email with a bad
     * format, but this stub accepts any password, here and in confirmResetPassword and
     * updatePassword, and any email value.
     */
    fun signUp(
        username: String,
        password: String,
        options: AuthSignUpOptions,
        onSuccess: Consumer<AuthSignUpResult>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val name = username.lowercase()
        val email = options.userAttributes.firstOrNull { it.key == AuthUserAttributeKey.email() }?.value ?: username
        if (find(name) != null || find(email) != null) {
            throw AuthException.UsernameExistsException(UsernameExistsException("An account with the given email already exists."))
        }
        val user = User(UUID.randomUUID().toString(), name, password)
        options.userAttributes.forEach { user.attributes[it.key.keyString] = it.value }
        user.attributes["email"] = email
        user.attributes["email_verified"] = "false"
        users.add(user)
        user.signUpCode = newCode(user, CODE_LIFETIME_MS)
        AuthSignUpResult(true, false, delivery(user), user.sub)
    }

    fun confirmSignUp(
        username: String,
        confirmationCode: String,
        onSuccess: Consumer<AuthSignUpResult>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = find(username) ?: throw AuthException.UserNotFoundException()
        if (user.confirmed) {
            throw AuthException.NotAuthorizedException(NotAuthorizedException("User cannot be confirmed. Current status is CONFIRMED"))
        }
        checkCode(user, user.signUpCode, confirmationCode)
        user.signUpCode = null
        user.confirmed = true
        user.attributes["email_verified"] = "true"
        AuthSignUpResult(true, true, null, user.sub)
    }

    fun resendSignUpCode(
        username: String,
        onSuccess: Consumer<AuthSignUpResult>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = find(username) ?: throw AuthException.UserNotFoundException()
        if (user.confirmed) throw AuthException("User is already confirmed.")
        countSend(user)
        user.signUpCode = newCode(user, CODE_LIFETIME_MS)
        AuthSignUpResult(true, false, delivery(user), user.sub)
    }

    fun signIn(
        username: String,
        password: String,
        onSuccess: Consumer<AuthSignInResult>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = find(username) ?: throw wrongPassword()
        checkPassword(user, password)
        if (!user.confirmed) {
            throw AuthException.UserNotConfirmedException(UserNotConfirmedException("User is not confirmed."))
        }
        currentUser = user
        AuthSignInResult(true)
    }

    fun fetchAuthSession(onSuccess: Consumer<AuthSession>, onError: Consumer<AuthException>) = perform(onSuccess, onError) {
        val user = currentUser
        if (user == null) {
            AWSCognitoAuthSession(false, AuthSessionResult.failure(AuthException.SignedOutException()))
        } else {
            val token = CognitoTokens.issue(
                user.sub, user.username, user.email, user.attributes["given_name"], user.attributes["family_name"],
                user.attributes["email_verified"] == "true"
            )
            AWSCognitoAuthSession(true, AuthSessionResult.success(AWSCognitoUserPoolTokens(token)))
        }
    }

    fun signOut(onSuccess: Action, onError: Consumer<AuthException>) = perform(onSuccess, onError) {
        currentUser = null
    }

    fun fetchUserAttributes(
        onSuccess: Consumer<List<AuthUserAttribute>>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = signedInUser()
        listOf(AuthUserAttribute(AuthUserAttributeKey.custom("sub"), user.sub)) +
            user.attributes.map { (key, value) -> AuthUserAttribute(AuthUserAttributeKey.custom(key), value) }
    }

    fun updateUserAttribute(
        attribute: AuthUserAttribute,
        onSuccess: Consumer<AuthUpdateAttributeResult>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        update(signedInUser(), attribute)
    }

    fun updateUserAttributes(
        attributes: List<AuthUserAttribute>,
        onSuccess: Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = signedInUser()
        attributes.associate { it.key to update(user, it) }
    }

    fun confirmUserAttribute(
        attributeKey: AuthUserAttributeKey,
        confirmationCode: String,
        onSuccess: Action,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = signedInUser()
        requireEmail(attributeKey)
        checkCode(user, user.emailCode, confirmationCode)
        user.emailCode = null
        user.attributes["email_verified"] = "true"
    }

    fun resendUserAttributeConfirmationCode(
        attributeKey: AuthUserAttributeKey,
        onSuccess: Consumer<AuthCodeDeliveryDetails>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = signedInUser()
        requireEmail(attributeKey)
        countSend(user)
        user.emailCode = newCode(user, CODE_LIFETIME_MS)
        delivery(user)
    }

    fun resetPassword(
        username: String,
        onSuccess: Consumer<AuthResetPasswordResult>,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = find(username) ?: throw AuthException.UserNotFoundException()
        countSend(user)
        user.resetCode = newCode(user, RESET_CODE_LIFETIME_MS)
        pendingReset = user
        AuthResetPasswordResult(false, delivery(user))
    }

    /** v1 order: the new password, then the code sent by the last [resetPassword]. */
    fun confirmResetPassword(
        newPassword: String,
        confirmationCode: String,
        onSuccess: Action,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = pendingReset ?: throw AuthException("No password reset has been requested.")
        checkCode(user, user.resetCode, confirmationCode)
        user.password = newPassword
        user.resetCode = null
        pendingReset = null
    }

    fun updatePassword(
        oldPassword: String,
        newPassword: String,
        onSuccess: Action,
        onError: Consumer<AuthException>
    ) = perform(onSuccess, onError) {
        val user = signedInUser()
        checkPassword(user, oldPassword)
        user.password = newPassword
    }

    private class Code(val value: String, var expiresAt: Long)

    /** Timestamps of recent events, to refuse more than [max] within [windowMs]. */
    private class Throttle(private val max: Int, private val windowMs: Long) {
        private val times = ArrayDeque<Long>()
        fun exceeded(now: Long): Boolean {
            while (times.isNotEmpty() && now - times.first() > windowMs) times.removeFirst()
            return times.size >= max
        }
        fun record(now: Long) = times.addLast(now)
        fun clear() = times.clear()
    }

    private class User(val sub: String, val username: String, var password: String) {
        val attributes = LinkedHashMap<String, String>()
        val email get() = attributes.getValue("email")
        var confirmed = false
        var signUpCode: Code? = null
        var resetCode: Code? = null
        var emailCode: Code? = null
        val failures = Throttle(MAX_FAILURES, LOCKOUT_MS)
        val sends = Throttle(MAX_SENDS, SEND_WINDOW_MS)
        fun codes() = listOfNotNull(signUpCode, resetCode, emailCode)
    }

    companion object {
        private const val TAG = "CognitoStandIn"
        private const val CODE_LIFETIME_MS = 24 * 3600 * 1000L
        private const val RESET_CODE_LIFETIME_MS = 3600 * 1000L
        private const val MAX_FAILURES = 5
        private const val LOCKOUT_MS = 15 * 60 * 1000L
        private const val MAX_SENDS = 5
        private const val SEND_WINDOW_MS = 3600 * 1000L

        private val lock = Any()
        private val users = mutableListOf<User>()
        private val lastCodes = HashMap<String, String>()
        /**
         * The signed-in user exists only in this process's memory, so a restarted app starts
         * signed out here. The real plugin keeps its tokens on the device across restarts.
         */
        private var currentUser: User? = null
        private var pendingReset: User? = null
        private val random = SecureRandom()
        private val worker = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }

        /** The last confirmation code sent to [email] (sign-up, password reset or email change), or null. */
        @JvmStatic
        fun lastCode(email: String): String? = synchronized(lock) { lastCodes[email.lowercase()] }

        /** Empties the pool: no users, codes, signed-in user or pending reset. */
        @JvmStatic
        fun reset() = synchronized(lock) {
            users.clear()
            lastCodes.clear()
            currentUser = null
            pendingReset = null
        }

        /** The attributes of the user with this token subject, as the pool's admin API gives them, or null. */
        @JvmStatic
        fun attributes(sub: String): Map<String, String>? =
            synchronized(lock) { users.firstOrNull { it.sub == sub }?.attributes?.toMap() }

        /** Sets attributes of the user with this token subject, as the pool's admin API does for the cloud. */
        @JvmStatic
        fun updateAttributes(sub: String, attributes: Map<String, String>) = synchronized(lock) {
            val user = users.firstOrNull { it.sub == sub } ?: throw AuthException.UserNotFoundException()
            attributes.forEach { (key, value) -> update(user, AuthUserAttribute(AuthUserAttributeKey.custom(key), value)) }
        }

        /** Makes every outstanding code expire, so that confirming it gives CodeExpiredException. */
        @JvmStatic
        fun expireCodes() = synchronized(lock) { users.flatMap { it.codes() }.forEach { it.expiresAt = 0 } }

        /** Waits until every call made before this one has been answered. */
        @JvmStatic
        fun awaitIdle() {
            worker.submit {}.get(30, TimeUnit.SECONDS)
        }

        private fun <T> perform(onSuccess: Consumer<T>, onError: Consumer<AuthException>, operation: () -> T) {
            worker.execute {
                val result = try {
                    synchronized(lock) { operation() }
                } catch (e: AuthException) {
                    onError.accept(e)
                    return@execute
                }
                onSuccess.accept(result)
            }
        }

        private fun perform(onSuccess: Action, onError: Consumer<AuthException>, operation: () -> Unit) =
            perform(Consumer<Unit> { onSuccess.call() }, onError, operation)

        private fun find(name: String): User? {
            val key = name.lowercase()
            return users.firstOrNull { it.username == key || it.email.lowercase() == key }
        }

        private fun signedInUser(): User = currentUser ?: throw AuthException.SignedOutException()

        private fun wrongPassword() =
            AuthException.NotAuthorizedException(NotAuthorizedException("Incorrect username or password."))

        private fun limitExceeded() =
            AuthException.LimitExceededException(LimitExceededException("Attempt limit exceeded, please try after some time."))

        private fun checkPassword(user: User, password: String) {
            val now = System.currentTimeMillis()
            if (user.failures.exceeded(now)) throw limitExceeded()
            if (password != user.password) {
                user.failures.record(now)
                throw wrongPassword()
            }
            user.failures.clear()
        }

        private fun checkCode(user: User, code: Code?, given: String) {
            val now = System.currentTimeMillis()
            if (user.failures.exceeded(now)) throw limitExceeded()
            if (code == null || code.value != given.trim()) {
                user.failures.record(now)
                throw AuthException.CodeMismatchException()
            }
            if (code.expiresAt <= now) throw AuthException.CodeExpiredException()
            user.failures.clear()
        }

        private fun countSend(user: User) {
            val now = System.currentTimeMillis()
            if (user.sends.exceeded(now)) throw limitExceeded()
            user.sends.record(now)
        }

        private fun newCode(user: User, lifetimeMs: Long): Code {
            val value = String.format("%06d", random.nextInt(1_000_000))
            lastCodes[user.email.lowercase()] = value
            Log.i(TAG, "Confirmation code for ${user.email}: $value")
            return Code(value, System.currentTimeMillis() + lifetimeMs)
        }

        private fun delivery(user: User): AuthCodeDeliveryDetails {
            val (local, domain) = user.email.substringBefore('@') to user.email.substringAfter('@', "")
            return AuthCodeDeliveryDetails("${local.take(1)}***@$domain", AuthCodeDeliveryDetails.DeliveryMedium.EMAIL, "email")
        }

        private fun requireEmail(key: AuthUserAttributeKey) {
            if (key != AuthUserAttributeKey.email()) throw AuthException("Only the email attribute is confirmed with a code.")
        }

        /** A new email is unverified until its code is confirmed; sub and email_verified cannot be set. */
        private fun update(user: User, attribute: AuthUserAttribute): AuthUpdateAttributeResult {
            val key = attribute.key.keyString
            if (key == "sub" || key == "email_verified") throw AuthException("Attribute $key cannot be changed.")
            if (key != "email") {
                user.attributes[key] = attribute.value
                return AuthUpdateAttributeResult(true, null)
            }
            val owner = find(attribute.value)
            if (owner != null && owner !== user) {
                throw AuthException.AliasExistsException()
            }
            user.attributes["email"] = attribute.value
            user.attributes["email_verified"] = "false"
            user.emailCode = newCode(user, CODE_LIFETIME_MS)
            return AuthUpdateAttributeResult(true, delivery(user))
        }
    }
}
