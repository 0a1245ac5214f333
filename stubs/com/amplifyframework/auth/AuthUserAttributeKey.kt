// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.AuthUserAttributeKey): an attribute name,
// equal by its string.
package com.amplifyframework.auth

class AuthUserAttributeKey private constructor(val keyString: String) {

    override fun equals(other: Any?): Boolean = other is AuthUserAttributeKey && other.keyString == keyString

    override fun hashCode(): Int = keyString.hashCode()

    override fun toString(): String = "AuthUserAttributeKey {attributeKey=$keyString}"

    /**
     * Amplify's class also has phoneNumber() and more; this stub has these four.
     */
    companion object {
        @JvmStatic fun email() = AuthUserAttributeKey("email")
        @JvmStatic fun givenName() = AuthUserAttributeKey("given_name")
        @JvmStatic fun familyName() = AuthUserAttributeKey("family_name")
        @JvmStatic fun custom(attributeKey: String) = AuthUserAttributeKey(attributeKey)
    }
}
