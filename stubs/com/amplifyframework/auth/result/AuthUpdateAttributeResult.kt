// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.result.AuthUpdateAttributeResult): an
// email change still needs its code, sent to [codeDeliveryDetails].
package com.amplifyframework.auth.result

import com.amplifyframework.auth.AuthCodeDeliveryDetails

data class AuthUpdateAttributeResult(val isUpdated: Boolean, val codeDeliveryDetails: AuthCodeDeliveryDetails?)
