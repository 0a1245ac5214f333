/*
 * Receives the device name typed into the pairing sheet when save is tapped.
 */
package ui.dialog

interface SaveNameListener {

  fun onSaveName(name: String)
}
