// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.AuthSession): whether a user is signed in.
package com.amplifyframework.auth

open class AuthSession(val isSignedIn: Boolean)
