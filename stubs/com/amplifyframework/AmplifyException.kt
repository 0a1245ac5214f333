// Stand-in for Amplify Android 1.x core (com.amplifyframework:core), which no registry here serves:
// the base exception of Amplify. Only the members the app and the other stand-ins use.
package com.amplifyframework

open class AmplifyException(
    message: String,
    cause: Throwable?,
    val recoverySuggestion: String
) : Exception(message, cause) {
    constructor(message: String, recoverySuggestion: String) : this(message, null, recoverySuggestion)
}
