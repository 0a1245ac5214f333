package smarthome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R

/**
 * First page of the smart-home onboarding pager: linking a smart-home platform.
 */
class SmartHomeSetupFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.onboarding_page_smart_home_setup, container, false)
}
