package com.dortefen.homelink.connect.model.app

/**
 * The earlier stored form of the paired modules: one map from module address to its advertised
 * name, under the same JSON key as AssociatedDevices. Read only to migrate it.
 */
data class LegacyAssociatedDeviceItem(
    val associatedDevices: Map<String, String>?
)
