package app.dao

import androidx.lifecycle.LiveData
import com.dortefen.homelink.connect.model.nimbus.UserDetails

/**
 * Access to the UserDetails table, which keeps the signed-in user's details from the cloud.
 * insert and deleteAll must run off the main thread; the LiveData query runs on Room's executor.
 */
interface UserDetailsDao {
    /** The stored user, or null while the table is empty; updates whenever the table changes. */
    fun getUserDetails(): LiveData<UserDetails?>

    /** Stores the user, replacing a stored row with the same id. */
    fun insert(userDetails: UserDetails)

    fun deleteAll()
}
