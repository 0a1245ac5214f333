// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.result.AuthSignInResult).
package com.amplifyframework.auth.result

data class AuthSignInResult(val isSignInComplete: Boolean)
