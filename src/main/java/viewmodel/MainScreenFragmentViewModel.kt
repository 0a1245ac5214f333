package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import data.Resource

/**
 * The main screen's user details.
 */
class MainScreenFragmentViewModel : ViewModel() {
    private val userDetailsRepository = UserDetailsRepository()

    /**
     * @param show the screen shows the outcome to the user, so the details are fetched from the
     * cloud; otherwise stored details are served when there are any.
     */
    fun getUserDetails(show: Boolean): LiveData<Resource<UserDetails>> =
        userDetailsRepository.getUserDetails(show)
}
