/*
 * Wrapper that pairs a success flag and a message with a NimbusError.
 */
package com.dortefen.homelink.connect.model.nimbus.response

data class NimbusErrorEnvelope(
    val success: Boolean,
    val message: String,
    val error: NimbusError
)
