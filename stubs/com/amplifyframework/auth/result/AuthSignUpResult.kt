// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.result.AuthSignUpResult). As in the v1
// Cognito plugin, a sign-up call that went through is complete; [isConfirmed] tells whether the user
// still has to confirm the code sent to [codeDeliveryDetails].
package com.amplifyframework.auth.result

import com.amplifyframework.auth.AuthCodeDeliveryDetails

data class AuthSignUpResult(
    val isSignUpComplete: Boolean,
    val isConfirmed: Boolean,
    val codeDeliveryDetails: AuthCodeDeliveryDetails?,
    val userId: String?
)
