package accountcreation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R

/**
 * First page of the account-creation onboarding pager: what the new account is for.
 */
class AccountSetupFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.onboarding_page_account_setup, container, false)
}
