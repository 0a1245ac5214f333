package app.devices

import distribute.UpdateListener

/**
 * Registered with Distribute in Telemetry's init. It adds no members of its own.
 */
class DistributeListener : UpdateListener {
}
