package views

import android.view.View

/**
 * OnClick Interface for BluetoothModuleAdapter
 */
interface OnModuleClickListener {
    /**
     * Called from ModuleViewHolder's click handler with the clicked row view and that holder's bindingAdapterPosition
     * value.
     */
    fun onClick(view: View, position: Int)
}
