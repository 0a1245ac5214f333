// Stand-in for the AWS Android SDK's com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
// (aws-android-sdk-cognitoidentityprovider, not served here): the service error the sign-in stand-in puts as
// the cause of an AuthException, as the real Cognito plugin does.
package com.amazonaws.services.cognitoidentityprovider.model

class LimitExceededException(message: String) : RuntimeException(message)
