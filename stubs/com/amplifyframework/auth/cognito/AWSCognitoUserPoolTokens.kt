// Stand-in for Amplify Android 1.x Cognito plugin (com.amplifyframework.auth.cognito.AWSCognitoUserPoolTokens):
// the user pool tokens of a session (the app reads the access token).
package com.amplifyframework.auth.cognito

data class AWSCognitoUserPoolTokens(val accessToken: String?)
