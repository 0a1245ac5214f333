package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem

/**
 * The in-mirror module the device screens work on. Taken activity-scoped, so the setup screen and
 * its button pages share one instance.
 */
class DeviceViewModel : ViewModel() {
    val selectedDevice = MutableLiveData<BluetoothDeviceItem>()

    val bleModule get() = selectedDevice
}
