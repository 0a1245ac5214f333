// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.result.AuthSessionResult): a session
// value, or the error that kept it from being fetched.
package com.amplifyframework.auth.result

import com.amplifyframework.auth.AuthException

class AuthSessionResult<T> private constructor(val value: T?, val error: AuthException?, val type: Type) {

    enum class Type { SUCCESS, FAILURE }

    override fun toString() = "AuthSessionResult{type=$type, value=$value, error=$error}"

    companion object {
        @JvmStatic fun <T> success(value: T?) = AuthSessionResult(value, null, Type.SUCCESS)
        @JvmStatic fun <T> failure(error: AuthException?) = AuthSessionResult<T>(null, error, Type.FAILURE)
    }
}
