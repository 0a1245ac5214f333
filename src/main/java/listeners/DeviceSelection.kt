package listeners

/**
 * Marks a screen that works on the device the user selected (the training screens).
 */
interface DeviceSelection
