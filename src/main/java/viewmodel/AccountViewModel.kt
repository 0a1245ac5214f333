package viewmodel

import androidx.lifecycle.ViewModel
import com.dortefen.homelink.connect.model.nimbus.UserDetails

/**
 * The account screens' user details: the account screen sets them as they arrive, and the edit
 * screens, which take this model from the account screen's store, read them.
 */
class AccountViewModel : ViewModel() {
    var userDetails: UserDetails? = null
        private set

    fun setUserDetails(userDetails: UserDetails) {
        this.userDetails = userDetails
    }
}
