// Stand-in for Amplify Android 1.x Cognito plugin (com.amplifyframework.auth.cognito.AWSCognitoAuthSession):
// a session with its user pool tokens.
package com.amplifyframework.auth.cognito

import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.result.AuthSessionResult

class AWSCognitoAuthSession(
    isSignedIn: Boolean,
    val userPoolTokens: AuthSessionResult<AWSCognitoUserPoolTokens>
) : AuthSession(isSignedIn)
