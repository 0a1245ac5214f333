package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import data.Resource

/**
 * The sign-in screen's result: after Cognito accepts the credentials, the user's details from the
 * cloud decide whether the account is verified.
 */
class LogInViewModel : ViewModel() {
    private val userDetailsRepository = UserDetailsRepository()

    /** @param force fetch the details from the cloud even when some are stored. */
    fun signInResult(force: Boolean): LiveData<Resource<UserDetails>> =
        userDetailsRepository.getUserDetails(force)
}
