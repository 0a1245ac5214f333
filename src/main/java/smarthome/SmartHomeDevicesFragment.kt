package smarthome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R

/**
 * Second page of the smart-home onboarding pager: the mirror's buttons as smart-home devices.
 */
class SmartHomeDevicesFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.onboarding_page_smart_home_devices, container, false)
}
