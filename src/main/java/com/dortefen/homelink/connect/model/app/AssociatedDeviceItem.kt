package com.dortefen.homelink.connect.model.app

/**
 * An in-mirror module paired with this phone, as stored (Gson) in AppPreferences. macAddress is
 * the key: each address is stored once. name is the user's name for the mirror, inmirrorName the
 * name the module advertises, deviceModel the module's model number.
 *
 * The field order is the one the legacy migration in DeviceUtils relies on: a legacy entry maps an
 * address (second field) to the advertised name (fourth field).
 */
data class AssociatedDeviceItem(
    val name: String,
    val macAddress: String,
    val deviceModel: String,
    val inmirrorName: String,
    val firmwareRevision: String,
    val hardwareRevision: String,
    val serialNumber: String,
    val productName: String
)
