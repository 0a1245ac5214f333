// Stand-in for the AWS Android SDK's com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
// (aws-android-sdk-cognitoidentityprovider, not served here): the service error the sign-in stand-in puts as
// the cause of an AuthException, as the real Cognito plugin does.
package com.amazonaws.services.cognitoidentityprovider.model

class UsernameExistsException(message: String) : RuntimeException(message)
