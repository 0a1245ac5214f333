/*
 * Starts BluetoothLeService once the device finishes booting and ignores every other broadcast
 * action.
 */
package com.dortefen.homelink.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dortefen.homelink.connect.ble.BluetoothLeService

class BootBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                // Below API 26 a plain startService is allowed from a receiver; from Oreo on it
                // must be startForegroundService.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context?.startService(Intent(context, BluetoothLeService::class.java))
                } else {
                    context?.startForegroundService(Intent(context, BluetoothLeService::class.java))
                }
            }
            else -> {
            }
        }
    }
}
