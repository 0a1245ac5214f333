// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.AuthUserAttribute): a user attribute.
package com.amplifyframework.auth

data class AuthUserAttribute(val key: AuthUserAttributeKey, val value: String)
