/*
 * Generic wrapper that pairs a success flag and a message with a data payload of type T.
 */
package com.dortefen.homelink.connect.model.nimbus.response

class NimbusResponseEnvelope<T>(
    val success: Boolean,
    val message: String,
    val data: T
)
