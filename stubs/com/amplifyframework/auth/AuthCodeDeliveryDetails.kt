// Stand-in for Amplify Android 1.x Auth (com.amplifyframework.auth.AuthCodeDeliveryDetails): where a
// confirmation code was sent.
package com.amplifyframework.auth

data class AuthCodeDeliveryDetails(
    val destination: String,
    val deliveryMedium: DeliveryMedium,
    val attributeName: String?
) {
    enum class DeliveryMedium { EMAIL }
}
