package com.dortefen.homelink.connect.model.app

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An in-mirror module as the device screens show it; passed between screens in a Bundle under
 * "BLE_MODULE". connected is updated while a screen shows it. additionalMirror marks a module that
 * was just paired next to others.
 */
@Parcelize
data class BluetoothDeviceItem(
    val deviceAddress: String,
    val deviceName: String,
    var connected: Boolean,
    val additionalMirror: Boolean = false
) : Parcelable
