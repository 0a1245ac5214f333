/*
 * Shows each entry of an AssociatedDevices list as a row with a generic icon, its name, and a
 * connected label. The label appears only when HomeLinkState reports a connection to that entry's
 * MAC address. A null list, or null associatedDevices, gives zero rows. A click re-reads
 * HomeLinkState. For the connected device it navigates inside the activity's nav host. For any
 * other device it fires a deep link into the in-mirror setup screen with that device.
 * DeviceViewHolder is an inner class so it can reach the activity and the list.
 */
package views

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.devices.HomeLinkState
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.AssociatedDevices
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.Navigation
import resources.ColorHelper
import resources.StringResources

class HomeLinkDeviceAdapter(val activity: Activity, val homelinkDeviceList: AssociatedDevices?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        return DeviceViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.recycler_view_homelink_device_item, parent, false)
        )
    }

    /**
     * Binds the device at [position] to the view holder
     */
    private fun DeviceViewHolder.bindDevice(position: Int) {

        // Direct indexing requires position to be within associatedDevices, which
        // getItemCount bounds while the list is unchanged.
        val device = homelinkDeviceList?.associatedDevices?.get(position)
        // Every row gets the same icon, whatever the device.
        deviceImage.setImageResource(R.drawable.ic_generic_device)
        nameText.text = device?.name

        /**
         * Checks if user is already connected to this Associated device
         */
        when {
            // Both tests must hold, so a Connected status for another address hides the label. If
            // device is null, the row matches only when connectedAddress is also null.
            HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected && HomeLinkState.connectedAddress == device?.macAddress -> {
                val spannableContent = SpannableString(StringResources.getString(R.string.connected))
                // Only the character range 0 to 1, the first character, is colored green; the rest
                // keeps the view's own color.
                spannableContent.setSpan(ForegroundColorSpan(ColorHelper.getColor(R.color.green_1)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                statusText.text = spannableContent
                // Visibility is set in both branches, so a recycled row never keeps a label left
                // from an earlier device.
                statusText.visibility = View.VISIBLE
            }
            else -> statusText.visibility = View.GONE
        }
    }

    // returns the size of the adapter based on the size of the array
    override fun getItemCount(): Int {
        // A null list or null associatedDevices gives 0 rows, so onBindViewHolder is not called.
        return homelinkDeviceList?.associatedDevices?.size ?: 0
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates DeviceViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DeviceViewHolder).bindDevice(position)
    }

    /**
     * Holds the views of one associated device row
     */
    @SuppressLint("ClickableViewAccessibility")
    inner class DeviceViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        // Opens the connected training flow or the in-mirror setup when an associated device item is clicked
        override fun onClick(v: View) {
            // The index comes from bindingAdapterPosition when the row is clicked, not from the value used at bind.
            val device = homelinkDeviceList?.associatedDevices?.get(bindingAdapterPosition)
            when {
                // This is the same test as in bindDevice, but it runs at click time, so the state
                // can differ from what the row last showed.
                HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected && HomeLinkState.connectedAddress == device?.macAddress -> {
                    val navController = Navigation.findNavController(
                        activity, R.id.mainScreenNavHostFragment
                    )
                    // It navigates only from the training selection screen; from any other
                    // destination the click does nothing.
                    navController.currentDestination?.let {
                        if (it.id == R.id.connectedVsManualTrainingSelectionFragment) {
                            navController.navigate(R.id.action_connectedVsManualTrainingSelectionFragment_to_homelink_training_connected_nav_graph)
                        }
                    }
                }
                else -> device?.let {
                    // The deep link opens MainScreenNavHostActivity at inMirrorSetupFragment.
                    // BLE_MODULE holds a BluetoothDeviceItem built from the device's MAC and name,
                    // with connected set to false. If device is null, nothing is sent.
                    NavDeepLinkBuilder(HomeLinkConnectApp.getInstance())
                        .setGraph(R.navigation.main_screen_activity_nav_graph)
                        .setDestination(R.id.inMirrorSetupFragment, null)
                        .setComponentName(MainScreenNavHostActivity::class.java)
                        .setArguments(bundleOf(
                            "BLE_MODULE" to
                                BluetoothDeviceItem(it.macAddress, it.name, false)
                            ))
                        .createPendingIntent()
                        .send()
                }
            }
        }

        val deviceImage: ImageView =
            itemView.findViewById(R.id.recyclerViewHomeLinkDeviceItemImageView)
        val nameText: TextView =
            itemView.findViewById(R.id.recyclerViewHomeLinkDeviceItemNameTextView)
        val statusText: TextView =
            itemView.findViewById(R.id.recyclerViewHomeLinkDeviceItemConnectedStatusTextView)

        /**
         * The holder sets itself as the row's click listener once, at creation; binding never
         * changes it.
         */
        init{
            itemView.setOnClickListener(this)
        }

    }
}
