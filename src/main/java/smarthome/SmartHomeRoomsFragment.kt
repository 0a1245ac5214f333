package smarthome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton

/**
 * Last page of the smart-home onboarding pager: using the buttons from the platform's rooms and
 * routines. Its button completes the onboarding, so the smart-home screens stop sending the user
 * here, and leaves the pager (back is blocked there) for the screen that opened it.
 */
class SmartHomeRoomsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.onboarding_page_smart_home_rooms, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.smartHomeDoneButton).setOnClickListener {
            AppPreferences.isSmartHomeCompleted = true
            Navigation.findNavController(it).popBackStack()
        }
    }
}
