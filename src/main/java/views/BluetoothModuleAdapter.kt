package views

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.ColorHelper
import resources.StringResources

/**
 * Adapter that loads all of the bluetooth modules already bonded to the device
 */
class BluetoothModuleAdapter(
    private val listener: OnModuleClickListener,
    private val modules: List<BluetoothDeviceItem>
) : RecyclerView.Adapter<BluetoothModuleAdapter.ModuleViewHolder>() {

    /**
     * Counts how many bonded bluetooth modules the user has paired to this device
     */
    override fun getItemCount(): Int {
        return modules.size
    }

    /**
     * Binds information to viewholder once created
     */
    override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
        holder.bind(modules[position])
    }

    /**
     * Creates viewHolder for each position in adapter
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return ModuleViewHolder(
            listener,
            parent.inflateLayout(R.layout.recycler_view_in_mirror_bonded_mirror_item, false)
        )
    }

    /**
     * Sets the corresponding information to the correct views
     */
    class ModuleViewHolder(private val listener: OnModuleClickListener, view: View) : RecyclerView.ViewHolder(view) {
        private var module: BluetoothDeviceItem? = null
        init{
            // The listener gets the value of bindingAdapterPosition when the row is clicked, not a value captured at
            // creation.
            view.setOnClickListener { v -> listener.onClick(v, bindingAdapterPosition) }
        }

        fun bind(module: BluetoothDeviceItem) {
            this.module = module
            // These views are looked up again on every bind, not cached in the holder.
            val deviceNameTextView: TextView = itemView.findViewById(ViewIds.inMirrorDeviceNameTextView)
            val deviceStatusTextView: TextView = itemView.findViewById(ViewIds.inMirrorConnectionStatusTextView)
            // The name comes from deviceName. The status reflects the connected flag of the module
            // just bound.
            deviceNameTextView.text = module.deviceName

            // Status text whose first character is colored by whether the module is currently connected
            val status = SpannableString(StringResources.getString(if (module.connected) R.string.connected else R.string.not_connected))
            // Green when connected, white_60_alpha otherwise. The span covers indexes 0 to 1, so
            // the status string must not be empty.
            status.setSpan(ForegroundColorSpan(ColorHelper.getColor(if (module.connected) R.color.green_1 else R.color.white_60_alpha)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            deviceStatusTextView.text = status
        }
    }


}
