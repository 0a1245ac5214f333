// Part of the stand-in for the Amplify Android 1.x Cognito plugin: issues and checks the JWT-shaped
// access tokens of the sign-in stand-in. HS256 over "header.payload" with the key in the system property
// homelink.auth.secret (default homelink-dev-secret). Plain JVM only, so a server can call verify.
package com.amplifyframework.auth.cognito

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CognitoTokens {
    private const val HEADER = """{"alg":"HS256","typ":"JWT"}"""
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    /** A signed access token for the user, valid for [ttlSeconds] from now. */
    @JvmStatic
    @JvmOverloads
    fun issue(
        sub: String,
        username: String,
        email: String,
        givenName: String?,
        familyName: String?,
        emailVerified: Boolean,
        ttlSeconds: Long = 3600
    ): String {
        val payload = JsonObject().apply {
            addProperty("sub", sub)
            addProperty("username", username)
            addProperty("email", email)
            addProperty("given_name", givenName)
            addProperty("family_name", familyName)
            addProperty("email_verified", emailVerified)
            addProperty("token_use", "access")
            addProperty("exp", System.currentTimeMillis() / 1000 + ttlSeconds)
        }
        val signingInput = encode(HEADER) + "." + encode(Gson().toJson(payload))
        return signingInput + "." + encoder.encodeToString(sign(signingInput))
    }

    /**
     * The token's claims (strings, booleans, whole numbers as Long), or null when the token is malformed,
     * badly signed, not an access token, or expired.
     */
    @JvmStatic
    fun verify(token: String): Map<String, Any>? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return try {
            val signature = decoder.decode(parts[2])
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return null
            if (JsonParser.parseString(String(decoder.decode(parts[0]), Charsets.UTF_8)).asJsonObject["alg"]?.asString != "HS256") return null
            val payload = JsonParser.parseString(String(decoder.decode(parts[1]), Charsets.UTF_8)).asJsonObject
            val claims = payload.entrySet()
                .filter { it.value.isJsonPrimitive }
                .associate { (name, value) -> name to plain(value.asJsonPrimitive) }
            val exp = claims["exp"] as? Long ?: return null
            if (claims["token_use"] != "access" || exp <= System.currentTimeMillis() / 1000) null else claims
        } catch (e: RuntimeException) {
            // Bad base64, JSON or claim types.
            null
        }
    }

    private fun plain(value: JsonPrimitive): Any = when {
        value.isBoolean -> value.asBoolean
        value.isNumber -> value.asBigDecimal.let { if (it.scale() <= 0 || it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
        else -> value.asString
    }

    private fun encode(json: String) = encoder.encodeToString(json.toByteArray(Charsets.UTF_8))

    private fun sign(input: String): ByteArray {
        val key = System.getProperty("homelink.auth.secret", "homelink-dev-secret")
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            doFinal(input.toByteArray(Charsets.UTF_8))
        }
    }
}
