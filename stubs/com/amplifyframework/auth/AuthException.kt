// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.AuthException), which no registry here
// serves. The nested kinds are the ones the app checks or the sign-in stand-in reports; like the real
// Cognito plugin, each carries the service exception as its cause where the app reads the cause.
package com.amplifyframework.auth

import com.amplifyframework.AmplifyException

open class AuthException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null,
    recoverySuggestion: String = "See the message and the cause."
) : AmplifyException(message, cause, recoverySuggestion) {

    class NotAuthorizedException(cause: Throwable? = null) :
        AuthException("Failed since user is not authorized.", cause, "Check whether the given values are correct.")

    class LimitExceededException(cause: Throwable? = null) :
        AuthException("Number of allowed operation has exceeded.", cause, "Please wait a while before re-attempting.")

    class CodeMismatchException(cause: Throwable? = null) :
        AuthException("Confirmation code entered is not correct.", cause, "Enter the code that was sent.")

    class CodeExpiredException(cause: Throwable? = null) :
        AuthException("Confirmation code has expired.", cause, "Request a new code.")

    class UsernameExistsException(cause: Throwable? = null) :
        AuthException("Username already exists in the system.", cause, "Retry with another username.")

    class AliasExistsException(cause: Throwable? = null) :
        AuthException("Alias already exists in the system.", cause, "Use another email address.")

    class UserNotConfirmedException(cause: Throwable? = null) :
        AuthException("User not confirmed in the system.", cause, "Confirm the user with the code sent.")

    class UserNotFoundException(cause: Throwable? = null) :
        AuthException("User not found in the system.", cause, "Check the username.")

    class SignedOutException :
        AuthException("You are currently signed out.", null, "Sign in first.")
}
