package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import data.Resource

/**
 * The email verification screens' user details, read to see whether the account is verified yet.
 */
class EmailVerificationViewModel : ViewModel() {
    private val userDetailsRepository = UserDetailsRepository()

    /** @param force fetch the details from the cloud even when some are stored. */
    fun getUserDetails(force: Boolean): LiveData<Resource<UserDetails>> =
        userDetailsRepository.getUserDetails(force)

    fun fetchUserDetails(force: Boolean) = getUserDetails(force)
}
