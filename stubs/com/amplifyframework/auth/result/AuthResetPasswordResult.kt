// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.result.AuthResetPasswordResult): a reset
// is not done until confirmResetPassword; the code went to [codeDeliveryDetails].
package com.amplifyframework.auth.result

import com.amplifyframework.auth.AuthCodeDeliveryDetails

data class AuthResetPasswordResult(val isPasswordReset: Boolean, val codeDeliveryDetails: AuthCodeDeliveryDetails?)
