package com.dortefen.homelink.connect.model.app

/**
 * Every paired in-mirror module, the form the list is stored in (Gson) in AppPreferences.
 */
data class AssociatedDevices(
    val associatedDevices: ArrayList<AssociatedDeviceItem>
)
