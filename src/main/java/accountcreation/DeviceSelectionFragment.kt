package accountcreation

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
 * Last page of the account-creation onboarding pager: adding a mirror to the account. Its button
 * completes the onboarding, so the main screen does not open the pager again, and leaves the
 * pager (back is blocked there).
 */
class DeviceSelectionFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.onboarding_page_device_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.accountCreationDoneButton).setOnClickListener {
            AppPreferences.isAccountCreationCompleted = true
            Navigation.findNavController(it).popBackStack()
        }
    }
}
