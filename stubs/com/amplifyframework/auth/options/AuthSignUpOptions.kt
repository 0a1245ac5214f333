// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.options.AuthSignUpOptions): the user
// attributes sent with a sign-up.
package com.amplifyframework.auth.options

import com.amplifyframework.auth.AuthUserAttribute

class AuthSignUpOptions private constructor(val userAttributes: List<AuthUserAttribute>) {

    class Builder internal constructor() {
        private var userAttributes: List<AuthUserAttribute> = emptyList()

        fun userAttributes(userAttributes: List<AuthUserAttribute>): Builder = apply { this.userAttributes = userAttributes.toList() }

        fun build() = AuthSignUpOptions(userAttributes)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
